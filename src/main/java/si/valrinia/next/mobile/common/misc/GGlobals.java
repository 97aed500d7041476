package si.valrinia.next.mobile.common.misc;

import android.content.Context;

import java.util.Locale;

import si.valrinia.next.mobile.BuildConfig;

public class GGlobals {

    public static Context APPLICATION_CONTEXT;

    public static final Locale LOCALE_SL = new Locale("sl", "SI");
    public static final Locale LOCALE_EN = Locale.ENGLISH;

    // Debug builds are test versions: they skip the check for a newer app version.
    public static final boolean IS_TEST_VERSION = BuildConfig.DEBUG;

    // The global service's addresses, production first. The hidden switch on the login screen
    // cycles through them.
    public static final String[] GLOBAL_SERVICE_ADDRESS_POSSIBILITIES = {
            "https://next.valrinia.si",
            "https://next-test.valrinia.si"
    };
}
