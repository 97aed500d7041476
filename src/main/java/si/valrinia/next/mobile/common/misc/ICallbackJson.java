/*
 * A one-method callback whose response arrives untyped, as an Object.
 */
package si.valrinia.next.mobile.common.misc;

public interface ICallbackJson {

    void onComplete(Object response);
}
