/*
 * A checked exception that carries only a message, read back with getMessage.
 */
package si.valrinia.next.mobile.common.errorhandling;

public class ServerErrorException extends Exception {

    public ServerErrorException(String message) {
        super(message);
    }
}
