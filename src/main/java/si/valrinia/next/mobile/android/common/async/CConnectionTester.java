package si.valrinia.next.mobile.android.common.async;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import si.valrinia.next.mobile.android.api.ServiceCaller;
import si.valrinia.next.mobile.common.misc.ICallbackJson;

/**
 * Asks the service at the current address for its version. The callback gets the answer, or ""
 * when the service does not answer.
 */
public class CConnectionTester extends AsyncTask<Void, Void, String> {

    static final String TAG = "CConnectionTester_K";

    private final ICallbackJson callback;

    public CConnectionTester(ICallbackJson callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... ignore) {
        try {
            return new ServiceCaller().getBackendVersion();
        } catch (IOException e) {
            Log.d(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        callback.onComplete(response);
    }
}
