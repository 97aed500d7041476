package si.valrinia.next.mobile.android.biro.pos;

import si.valrinia.next.mobile.android.ADrawerScreen;

/**
 * Printing location settings. The calling screen's intent comes along as Intent.EXTRA_INTENT.
 */
public class AAdvancedSettings extends ADrawerScreen {
}
