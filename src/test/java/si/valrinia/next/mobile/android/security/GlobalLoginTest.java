/*
 * Robolectric tests of AAuthentication in global mode against an in-process ZaledniProgram on
 * loopback. setUp starts the backend on free ports, resets the app, switches to global mode and
 * points GGlobalAddress at the backend's HTTP port; tearDown stops it again. Each test opens the
 * form through form() and fills it through login(). It then follows the activities the form starts
 * with TestSupport.waitForStarted. Results of separately built activities are handed back by hand
 * with receiveResult, and the stored accounts are read through GStoredGlobalAccounts.
 */
package si.valrinia.next.mobile.android.security;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.TestSupport;
import si.valrinia.next.mobile.android.biro.hotelier.ABooking;
import si.valrinia.next.mobile.android.security.account_list.AAccountList;
import si.valrinia.next.mobile.android.security.account_list.SAccountCredentialsGlobal;
import si.valrinia.next.mobile.android.security.version_update.AUpdateLandingPage;
import si.valrinia.next.mobile.common.misc.GGlobals;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GApplicationMode;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GGlobalAddress;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GStoredGlobalAccounts;
import standin.ZaledniProgram;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GlobalLoginTest {

    private ZaledniProgram backend;

    @Before
    public void setUp() throws Exception {
        // Ports 0 and 0 let ZaledniProgram bind any free loopback ports, so the tests always read
        // the HTTP port back with getHttpPort instead of fixing a number.
        backend = new ZaledniProgram(0, 0).start();
        TestSupport.resetApp();
        GApplicationMode.SetGlobal(true);
        GGlobalAddress.Set("http://127.0.0.1:" + backend.getHttpPort());
    }

    @After
    public void tearDown() {
        // Stopping frees both ports. The next setUp builds a new backend whose sessions start
        // empty and which again holds only the seeded user demo/demo and company
        // 12345678/podjetje.
        backend.stop();
    }

    /** Opens the login screen and waits for the version check to end in the form. */
    private ActivityController<AAuthentication> form() throws InterruptedException {
        ActivityController<AAuthentication> controller = Robolectric.buildActivity(AAuthentication.class).setup();
        // The wait ends either when AAuthentication reports this backend as its service address or
        // when the form has already started another activity, such as the account list or the
        // update page. peekNextStartedActivity leaves that intent in place, so callers can still
        // take it with waitForStarted.
        TestSupport.waitUntil(() -> ("http://127.0.0.1:" + backend.getHttpPort()).equals(AAuthentication.getServiceAddress())
                || shadowOf(controller.get()).peekNextStartedActivity() != null);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * In global mode the form has four fields: tax number, company password, user name and
     * password, in that order of ids. The click on Button_0 sends them.
     */
    private static void login(Activity activity, String tax, String companyPassword, String user, String password) {
        ((EditText) activity.findViewById(R.id.Authentication_AutoCompleteTextView_0)).setText(tax);
        ((EditText) activity.findViewById(R.id.Authentication_EditText_0)).setText(companyPassword);
        ((EditText) activity.findViewById(R.id.Authentication_AutoCompleteTextView_1)).setText(user);
        ((EditText) activity.findViewById(R.id.Authentication_EditText_2)).setText(password);
        activity.findViewById(R.id.Authentication_Button_0).performClick();
    }

    @Test
    public void loginStoresTheAccountAndTheNextStartListsIt() throws Exception {
        AAuthentication first = form().get();
        // These values match the seeded user and company, so ZaledniProgram.login answers with a
        // token and the form goes on to ABooking.
        login(first, "12345678", "podjetje", "demo", "demo");
        TestSupport.waitForStarted(first, ABooking.class);
        assertEquals(1, new AAccountList().getNumberOfAccounts());

        // A second login with identical credentials must leave exactly one stored account, so a
        // repeated account is not stored twice.
        login(first, "12345678", "podjetje", "demo", "demo");
        TestSupport.waitForStarted(first, ABooking.class);
        assertEquals(1, GStoredGlobalAccounts.Get().size());

        // With one stored account, a fresh form no longer stays on its own fields but starts
        // AAccountList.
        AAuthentication second = form().get();
        Intent list = TestSupport.waitForStarted(second, AAccountList.class);
        AAccountList accounts = Robolectric.buildActivity(AAccountList.class, list).setup().get();
        // Each list entry shows its title on one line, then "tax number / user name"; this account
        // has no title of its own here.
        assertTrue(TestSupport.showsText(accounts.getWindow().getDecorView(), "untitled\n12345678 / demo"));
        ((LinearLayout) accounts.findViewById(R.id.TitledScreen_Content)).getChildAt(0).performClick();
        // Robolectric does not pass results between activities built on their own, so the list's
        // result code and intent are given to the form by hand.
        shadowOf(second).receiveResult(list, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());

        // Choosing the entry fills the tax number, company password and user name; the password
        // field is not checked here.
        assertEquals("12345678", text(second, R.id.Authentication_AutoCompleteTextView_0));
        assertEquals("podjetje", text(second, R.id.Authentication_EditText_0));
        assertEquals("demo", text(second, R.id.Authentication_AutoCompleteTextView_1));

        ((CheckBox) second.findViewById(R.id.Authentication_Checkbox_0)).setChecked(false);
        login(second, "12345678", "podjetje", "demo", "demo");
        TestSupport.waitForStarted(second, ABooking.class);
        String stored = GStoredGlobalAccounts.toString(GStoredGlobalAccounts.Get());
        assertFalse(stored, stored.contains("podjetje") || stored.contains("\"valrinia_password\":\"demo\""));
    }

    @Test
    public void newAccountFromTheListShowsTheEmptyForm() throws Exception {
        // One stored account makes the form open the list at once, which this test then leaves
        // without choosing.
        GStoredGlobalAccounts.Add(new SAccountCredentialsGlobal("12345678", "Podjetje", "podjetje", "demo", "demo"));
        ActivityController<AAuthentication> login = form();
        Intent list = TestSupport.waitForStarted(login.get(), AAccountList.class);
        AAccountList accounts = Robolectric.buildActivity(AAccountList.class, list).setup().get();
        // Back on the list gives the form a result without a chosen account. pause() and resume()
        // then let the form react to it.
        accounts.onBackPressed();
        shadowOf(login.get()).receiveResult(list, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
        login.pause().resume();

        // After backing out of the list, no further activity is started and the form is empty.
        // Back on the form itself then reopens AAccountList.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        assertEquals("", text(login.get(), R.id.Authentication_AutoCompleteTextView_0));
        login.get().onBackPressed();
        assertEquals(AAccountList.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongCompanyPasswordAndEmptyTaxNumber() throws Exception {
        AAuthentication login = form().get();
        // An empty tax number is stopped by the app itself with enter_username_password. Idling
        // the main looper lets that text reach the screen.
        login(login, "", "podjetje", "demo", "demo");
        shadowOf(getMainLooper()).idle();
        assertTrue(TestSupport.showsText(login.getWindow().getDecorView(), login.getString(R.string.enter_username_password)));

        login(login, "12345678", "napacno", "demo", "demo");
        // The expected toast is exactly the 401 body ZaledniProgram.login sends when the company
        // password does not match, and a failed login stores no account.
        TestSupport.waitUntil(() -> "Napačna davčna številka ali geslo podjetja".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, GStoredGlobalAccounts.Get().size());
    }

    @Test
    public void outdatedAppSeesTheUpdatePageAndCanSkipIt() throws Exception {
        // Raising what /api/mobile/version/ answers, which is "0.7.29" by default, makes form()
        // end in AUpdateLandingPage instead of the form.
        backend.newestAppVersion = "0.8.0";
        ActivityController<AAuthentication> login = form();
        Intent update = TestSupport.waitForStarted(login.get(), AUpdateLandingPage.class);
        AUpdateLandingPage page = Robolectric.buildActivity(AUpdateLandingPage.class, update).setup().get();
        ((LinearLayout) page.findViewById(R.id.TitledScreen_Content)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // Once the form gets RESULT_OK and resumes, it uses the backend as its service address as
        // if no update were pending.
        shadowOf(login.get()).receiveResult(update, Activity.RESULT_OK, null);
        login.pause().resume();
        assertEquals("http://127.0.0.1:" + backend.getHttpPort(), AAuthentication.getServiceAddress());
    }

    @Test
    public void hiddenSwitchCyclesTheGlobalAddress() throws Exception {
        AAuthentication login = form().get();
        View one = login.findViewById(R.id.Authentication_ButtonAddrswitch1);
        View two = login.findViewById(R.id.Authentication_ButtonAddrswitch2);
        // This fixed sequence of clicks on the two hidden buttons is what the test expects to
        // reveal the server text field; a different sequence is not covered.
        for (int button : new int[]{0, 1, 0, 1, 0, 0, 0, 1, 0}) {
            (button == 0 ? one : two).performClick();
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.linlayoutSecretetServerText).getVisibility());

        // Two clicks on the second button leave GGlobalAddress at entry 1 of
        // GLOBAL_SERVICE_ADDRESS_POSSIBILITIES, and the revealed field shows the same text.
        two.performClick();
        two.performClick();
        assertEquals(GGlobals.GLOBAL_SERVICE_ADDRESS_POSSIBILITIES[1], GGlobalAddress.Get());
        assertEquals(GGlobalAddress.Get(), text(login, R.id.etSecretetServerText));
        // A click on the first button then reports the current address in a toast, posted to the
        // main looper and therefore shown only after idle().
        one.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Global address is currently: " + GGlobalAddress.Get(), ShadowToast.getTextOfLatestToast());
    }
}
