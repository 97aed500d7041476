package si.valrinia.next.mobile.common;

import android.app.Application;
import android.os.Build;

import si.valrinia.next.mobile.common.misc.GGlobals;

/**
 * The application. Sunmi devices have a built-in printer, which printing uses instead of a
 * separate Bluetooth printer.
 */
public class BaseApp extends Application {

    public static boolean IS_SUNMI = "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);

    @Override
    public void onCreate() {
        super.onCreate();
        // Code without an activity (services, account list, cache) reads the context from here.
        GGlobals.APPLICATION_CONTEXT = getApplicationContext();
    }
}
