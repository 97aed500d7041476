/*
 * Shortcuts that open the unnamed CCache store on every call; they need
 * GGlobals.APPLICATION_CONTEXT to be set first.
 */
package si.valrinia.next.mobile.common.misc;

import si.valrinia.next.mobile.common.storage.CCache;

public class GCacheHelper {

    public static String loadString(String key, String defaultValue) {
        return new CCache("").loadString(key, defaultValue);
    }

    public static void storeString(String key, String value) {
        new CCache("").storeString(key, value);
    }
}
