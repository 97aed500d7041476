package si.valrinia.next.mobile.common.misc;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

public class GMisc {

    static final String TAG = "GMisc_K";

    /**
     * Converts the text to the given type: the numeric types, with a decimal comma or point, and
     * any other type gets the text as it is. Text that is not a number throws
     * NumberFormatException.
     */
    public static <U> Object parseNumber(String value, Class<U> type) {
        if (type == int.class || type == Integer.class) return Integer.valueOf(value.trim());
        if (type == long.class || type == Long.class) return Long.valueOf(value.trim());
        if (type == short.class || type == Short.class) return Short.valueOf(value.trim());
        if (type == double.class || type == Double.class) return Double.valueOf(value.trim().replace(',', '.'));
        if (type == float.class || type == Float.class) return Float.valueOf(value.trim().replace(',', '.'));
        if (type == BigDecimal.class) return new BigDecimal(value.trim().replace(',', '.'));
        return value;
    }

    public static void executeDelayedOnUIThread(int milliseconds, final Callable callable, Activity activity) {
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    callable.call();
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        }, milliseconds);
    }
}
