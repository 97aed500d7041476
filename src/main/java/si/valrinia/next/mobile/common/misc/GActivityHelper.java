package si.valrinia.next.mobile.common.misc;

import si.valrinia.next.mobile.android.ABase;

public class GActivityHelper {

    /**
     * The screen in front, set by every ABase in onCreate and onResume. Background code uses it
     * to reach the UI.
     */
    public static ABase CurrentActivity;
}
