package si.valrinia.next.mobile.android.api;

import java.io.IOException;

import si.valrinia.next.mobile.common.errorhandling.ServerErrorException;
import si.valrinia.next.mobile.common.errorhandling.UnauthorizedException;

/**
 * Backend calls that belong to no screen.
 */
public class DllMiscApi {

    /**
     * Ends the session of the current token on the backend.
     */
    public static void logout() throws ServerErrorException, UnauthorizedException, IOException {
        if (!new ServiceCaller().logout("{}")) {
            throw new IOException("Odjava na strežniku ni uspela");
        }
    }
}
