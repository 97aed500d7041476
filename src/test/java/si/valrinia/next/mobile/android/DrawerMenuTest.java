/*
 * Drives the app's navigation drawer under Robolectric against a ZaledniProgram that each test
 * starts and stops. Each test opens the drawer through its toolbar item, picks an entry through
 * the activity's own selection listener, and confirms any dialog with answerYes. The tests check
 * that entries start screens, store the picture size and show toasts. They also check that logout
 * closes the backend session and returns to the login screen, and that it still returns there when
 * the backend is gone.
 */
package si.valrinia.next.mobile.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.TestSupport;
import si.valrinia.next.mobile.android.biro.hotelier.ABooking;
import si.valrinia.next.mobile.android.security.AAuthentication;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GApplicationMode;
import standin.ZaledniProgram;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    private ZaledniProgram backend;

    @Before
    public void setUp() throws Exception {
        // The four values from TestSupport.loggedIn are passed on to resetApp in order, followed
        // by the discovery address on the loopback interface, so each test starts with a logged-in
        // app that finds this backend.
        backend = new ZaledniProgram(0, 0).start();
        String[] settings = TestSupport.loggedIn(backend);
        TestSupport.resetApp(settings[0], settings[1], settings[2], settings[3], "discoveryAddress", "127.0.0.1:" + backend.getDiscoveryPort());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the drawer with the toolbar's button and picks the item, as the user does. */
    private static void pick(ABase screen, int item) throws InterruptedException {
        shadowOf(screen).clickMenuItem(R.id.MenuItem_ShowNavigationDrawer);
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // The drawer opens with an animation, so the loop steps it with computeScroll and advances
        // the main looper 16 ms at a time. It stops once the end-gravity drawer reports open, or
        // after 50 steps (about 800 ms); the assert below fails the test if the drawer never
        // opened.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.END); i++) {
            drawer.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        // The item is passed straight to the activity, which must implement
        // OnNavigationItemSelectedListener, and idling then runs whatever the handler posted to
        // the main looper.
        Menu menu = ((NavigationView) screen.findViewById(R.id.left_drawer)).getMenu();
        ((NavigationView.OnNavigationItemSelectedListener) screen).onNavigationItemSelected(menu.findItem(item));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Clicks the positive button of the latest dialog, which must be an AlertDialog, then runs
     * what the click posted.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void itemsOpenScreensSaveSettingsAndLogOutOnTheBackend() throws Exception {
        ABooking booking = Robolectric.buildActivity(ABooking.class).setup().get();
        // The token is read before logout so the backend's session can still be looked up after
        // the app has dropped it.
        String session = ABase.getAccessToken().getAccessToken();

        pick(booking, R.id.MenuItem_About);
        // waitForStarted returns the intent the booking screen fired for AAbout; building the
        // activity from that intent shows the screen the user would reach.
        ABase about = Robolectric.buildActivity(AAbout.class, TestSupport.waitForStarted(booking, AAbout.class)).setup().get();
        assertTrue(TestSupport.showsText(about.getWindow().getDecorView(), about.getString(R.string.patch_notes_flavor_id_scanning)));

        pick(booking, R.id.MenuItem_Picture_Small);
        assertEquals("S", ABase.settings.get("pictureSize", ""));
        assertEquals(booking.getString(R.string.picture_size_small), ShadowToast.getTextOfLatestToast());

        pick(booking, R.id.MenuItem_FontBold);
        assertEquals("Prihaja v naslednji verziji", ShadowToast.getTextOfLatestToast());

        pick(booking, R.id.MenuItem_Logout);
        answerYes();
        Intent login = TestSupport.waitForStarted(booking, AAuthentication.class);
        // The login intent must carry FLAG_ACTIVITY_CLEAR_TOP, tested as a bit within the flags.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Logout leaves the session known to the backend but no longer open.
        assertFalse(backend.session(session).open);
    }

    @Test
    public void failedLogoutSaysSoAndStillReturnsToLogin() throws Exception {
        ABooking booking = Robolectric.buildActivity(ABooking.class).setup().get();
        // With the backend stopped, logout is reached through the home button instead of the
        // drawer; the app must still show the failure toast and start AAuthentication.
        backend.stop();
        shadowOf(booking).clickMenuItem(android.R.id.home);
        answerYes();
        TestSupport.waitForStarted(booking, AAuthentication.class);
        assertEquals("Ponastavitev neuspesna", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginScreenMenuTogglesTheModeAndExitCloses() throws Exception {
        AAuthentication login = Robolectric.buildActivity(AAuthentication.class).setup().get();
        Menu menu = ((NavigationView) login.findViewById(R.id.left_drawer)).getMenu();
        // The login screen's drawer has no logout entry.
        assertNull(menu.findItem(R.id.MenuItem_Logout));

        pick(login, R.id.MenuItem_ToggleGlobal);
        assertTrue(GApplicationMode.isGlobal());
        assertNotNull(TestSupport.waitForStarted(login, AAuthentication.class));

        pick(login, R.id.MenuItem_Exit);
        answerYes();
        // Confirming exit leaves ABase.settings null.
        assertNull(ABase.settings);
    }
}
