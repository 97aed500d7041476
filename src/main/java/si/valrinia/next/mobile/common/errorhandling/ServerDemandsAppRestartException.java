package si.valrinia.next.mobile.common.errorhandling;

/**
 * The backend answered "Restart": the app has to start over.
 */
public class ServerDemandsAppRestartException extends Exception {
}
