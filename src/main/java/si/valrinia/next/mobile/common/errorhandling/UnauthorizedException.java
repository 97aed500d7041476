/*
 * A checked exception holding just the message passed to it.
 */
package si.valrinia.next.mobile.common.errorhandling;

public class UnauthorizedException extends Exception {

    public UnauthorizedException(String message) {
        super(message);
    }
}
