/*
 * Reads and writes one key in GApplicationMode's preferences file, which it shares with the mode
 * flag and the stored accounts.
 */
package si.valrinia.next.mobile.common.misc.persistent_preferences;

import si.valrinia.next.mobile.common.misc.GGlobals;

/**
 * The global service's address, by default the first of GGlobals.GLOBAL_SERVICE_ADDRESS_POSSIBILITIES.
 */
public class GGlobalAddress {

    public static String Get() {
        return GApplicationMode.preferences().getString("globalAddress", GGlobals.GLOBAL_SERVICE_ADDRESS_POSSIBILITIES[0]);
    }

    public static void Set(String address) {
        // commit writes to disk before returning.
        GApplicationMode.preferences().edit().putString("globalAddress", address).commit();
    }
}
