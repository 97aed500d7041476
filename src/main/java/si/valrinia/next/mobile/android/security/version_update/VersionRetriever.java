package si.valrinia.next.mobile.android.security.version_update;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import si.valrinia.next.mobile.common.misc.BackendVersion;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GGlobalAddress;

/**
 * Compares the app's version with the newest one that the global service offers.
 */
public class VersionRetriever {

    static final String TAG = "VersionRetriever_K";

    /**
     * False only when the service names a newer version. A service that cannot be reached, or an
     * answer that is no version, lets the user on.
     */
    public static boolean isMostRecent(Context context) {
        try {
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            HttpURLConnection connection = (HttpURLConnection) new URL(GGlobalAddress.Get() + "/api/mobile/version/").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String newest;
            try (InputStream in = connection.getInputStream()) {
                newest = IOUtils.toString(in, "UTF-8").trim();
            }

            return !new BackendVersion(newest).IsGreaterOrEquals(appVersion) || new BackendVersion(appVersion).IsGreaterOrEquals(newest);
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
            return true;
        }
    }
}
