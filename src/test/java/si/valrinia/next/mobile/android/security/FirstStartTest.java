/*
 * Robolectric tests of AFirstUseWelcomeScreen's first-start choice. Each test begins from
 * TestSupport.resetApp, builds the screen and clicks one of its two mode buttons. It then checks
 * the mode GApplicationMode holds and which activity Robolectric recorded as started next.
 */
package si.valrinia.next.mobile.android.security;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.TestSupport;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GApplicationMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void firstStartOffersTheModesAndLaterStartsGoStraightToLogin() {
        AFirstUseWelcomeScreen first = Robolectric.buildActivity(AFirstUseWelcomeScreen.class).setup().get();
        // A null next activity and the visible text "Lokalno" together mark the fresh state: the
        // screen stayed open and shows the choice instead of forwarding.
        assertNull(shadowOf(first).getNextStartedActivity());
        assertTrue(TestSupport.showsText(first.getWindow().getDecorView(), "Lokalno"));

        // Button_1 is the global choice: after the click the mode is global and AAuthentication is
        // started.
        first.findViewById(R.id.FirstUseWelcomeScreen_Button_1).performClick();
        assertTrue(GApplicationMode.isGlobal());
        assertEquals(AAuthentication.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // A second build in the same test, after the choice was stored, must forward straight to
        // AAuthentication without showing the choice again.
        AFirstUseWelcomeScreen later = Robolectric.buildActivity(AFirstUseWelcomeScreen.class).setup().get();
        Intent next = shadowOf(later).getNextStartedActivity();
        assertEquals(AAuthentication.class.getName(), next.getComponent().getClassName());
        assertFalse(TestSupport.showsText(later.getWindow().getDecorView(), "Lokalno"));
    }

    @Test
    public void localChoiceSetsLocalMode() {
        // The mode is set to global first, so the assertion below can pass only if Button_0
        // switches it to local, not merely because local was already set.
        GApplicationMode.SetGlobal(true);
        AFirstUseWelcomeScreen first = Robolectric.buildActivity(AFirstUseWelcomeScreen.class).setup().get();
        first.findViewById(R.id.FirstUseWelcomeScreen_Button_0).performClick();
        assertFalse(GApplicationMode.isGlobal());
    }
}
