package si.valrinia.next.mobile.common.storage;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.next.mobile.common.misc.GGlobals;

/**
 * Small values that the app remembers between starts, such as the backend's version. Each name
 * is its own store.
 */
public class CCache {

    private final SharedPreferences preferences;

    public CCache(String name) {
        preferences = GGlobals.APPLICATION_CONTEXT.getSharedPreferences("cache" + name, Context.MODE_PRIVATE);
    }

    public String loadString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void storeString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
