package si.valrinia.next.mobile.android.biro;

import si.valrinia.next.mobile.android.ADrawerScreen;

/**
 * The main screen of the office, brought to the front when the cache is reset.
 */
public class ABiro extends ADrawerScreen {
}
