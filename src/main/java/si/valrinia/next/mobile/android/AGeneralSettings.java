package si.valrinia.next.mobile.android;

/**
 * The general settings screen of the drawer menu.
 */
public class AGeneralSettings extends ADrawerScreen {
}
