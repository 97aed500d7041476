package si.valrinia.next.mobile.android.biro.hotelier;

import si.valrinia.next.mobile.android.ADrawerScreen;

/**
 * The screen after login. Its home button asks to log out (ABase matches this class by name).
 */
public class ABooking extends ADrawerScreen {
}
