package si.valrinia.next.mobile.common.misc.persistent_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.next.mobile.common.misc.GGlobals;

/**
 * Local mode talks to the backend on the local network, global mode to the global service.
 * The choice outlives the app.
 */
public class GApplicationMode {

    static final String PREFERENCES = "persistent_preferences";

    public static void SetGlobal(boolean isGlobal) {
        preferences().edit().putBoolean("isGlobal", isGlobal).commit();
    }

    public static boolean isGlobal() {
        return preferences().getBoolean("isGlobal", false);
    }

    static SharedPreferences preferences() {
        return GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
