/*
 * Keeps the login token fresh in the background. Each start command cancels any pending countdown
 * and posts a new one on the main looper. When a countdown ends, a worker thread does the refresh
 * and posts the next countdown with the token ABase now holds. This repeats until a refresh throws
 * or the service is destroyed.
 */
package si.valrinia.next.mobile.android.security;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.api.ServiceCaller;
import si.valrinia.next.mobile.common.conversion.GSerialization;
import si.valrinia.next.mobile.common.security.AccessToken;

/**
 * Started at login with the new token. When three quarters of a token's lifetime have passed,
 * it asks the backend for a new token, which ServiceCaller stores, and counts again. A refresh
 * that fails stops the service.
 */
public class TokenExpirationCounterService extends Service {

    static final String TAG = "TokenExpirationCounterService_K";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels an earlier countdown, so a second start leaves one chain running, not two.
        handler.removeCallbacksAndMessages(null);
        scheduleRefresh((AccessToken) GSerialization.deserialize(AccessToken.class, intent.getStringExtra("accessToken")));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void scheduleRefresh(AccessToken accessToken) {
        // The delay is in milliseconds: a token with expires_in 3600 waits 3600 * 750 = 2 700 000
        // ms, which is 45 minutes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The refresh runs off the main looper, whose thread only waits and schedules.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }).start();
            }
        }, accessToken.getExpiresIn() * 750);
    }

    private void refresh() {
        try {
            new ServiceCaller().refreshAccessToken();
            final AccessToken refreshed = ABase.getAccessToken();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleRefresh(refreshed);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
            // A failed refresh ends the chain, and onDestroy then clears anything still posted.
            stopSelf();
        }
    }
}
