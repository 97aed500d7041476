package si.valrinia.next.mobile.android.common;

/**
 * The screen that started another, passed as the extra "sourceActivity".
 */
public enum EActivity {
    Authentication
}
