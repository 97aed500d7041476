package si.valrinia.next.mobile.android.caching;

import android.util.Log;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

import si.valrinia.next.mobile.common.misc.GGlobals;

/**
 * Backend data that the app keeps in its cache folder. The remembered values of CCache are not
 * part of it.
 */
public class CBironextCache {

    static final String TAG = "CBironextCache_K";

    public static void invalidate() {
        try {
            FileUtils.cleanDirectory(GGlobals.APPLICATION_CONTEXT.getCacheDir());
        } catch (IOException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }
}
