package si.valrinia.next.mobile.android.common.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Starts a screen after the events in the queue, and then closes the progress dialog that was
 * open until the screen appeared.
 */
public class CActivityStarter extends AsyncTask<Void, Void, Void> {

    private final Activity activity;
    private final Intent intent;
    private final ProgressDialog progress;

    public CActivityStarter(Activity activity, Intent intent) {
        this(activity, intent, null);
    }

    public CActivityStarter(Activity activity, Intent intent, ProgressDialog progress) {
        this.activity = activity;
        this.intent = intent;
        this.progress = progress;
    }

    @Override
    protected Void doInBackground(Void... ignore) {
        return null;
    }

    @Override
    protected void onPostExecute(Void ignore) {
        activity.startActivity(intent);
        if (progress != null) {
            progress.dismiss();
        }
    }
}
