/*
 * Robolectric tests of AAuthentication in local mode against an in-process ZaledniProgram. setUp
 * resets the app with a discoveryAddress that points at the backend's UDP port, so discovery finds
 * it on loopback. discovered() waits until discovery has cached a version and set a service
 * address; the tests then type a user name and password and check the started activities, toasts,
 * cache and token refresh. Two tests stop the backend or answer discovery themselves with a port
 * nothing serves, to reach the failure paths.
 */
package si.valrinia.next.mobile.android.security;

import android.content.Intent;
import android.widget.EditText;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.TestSupport;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.biro.hotelier.ABooking;
import si.valrinia.next.mobile.common.misc.GCacheHelper;
import si.valrinia.next.mobile.common.storage.CCache;
import standin.ZaledniProgram;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalLoginTest {

    private ZaledniProgram backend;

    @Before
    public void setUp() throws Exception {
        backend = new ZaledniProgram(0, 0).start();
        // resetApp here also takes the setting discoveryAddress as host:port, the port
        // ZaledniProgram answers discovery on.
        TestSupport.resetApp("discoveryAddress", "127.0.0.1:" + backend.getDiscoveryPort());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the login screen and waits until discovery has cached the backend's version. */
    private AAuthentication discovered() throws InterruptedException {
        AAuthentication login = Robolectric.buildActivity(AAuthentication.class).setup().get();
        // Both conditions are needed: the tests rely on the cached version and on a non-empty
        // service address.
        TestSupport.waitUntil(() -> !GCacheHelper.loadString("version", "").isEmpty() && !ABase.getServiceAddress().isEmpty());
        return login;
    }

    /**
     * The local form has only two fields, user name and password, on the same ids that hold tax
     * number and company password in global mode.
     */
    private void typeAndLogin(AAuthentication login, String user, String password) {
        ((EditText) login.findViewById(R.id.Authentication_AutoCompleteTextView_0)).setText(user);
        ((EditText) login.findViewById(R.id.Authentication_EditText_0)).setText(password);
        login.findViewById(R.id.Authentication_Button_0).performClick();
    }

    @Test
    public void loginReachesBookingAndTheTokenIsRefreshedBeforeItExpires() throws Exception {
        // ZaledniProgram reports this lifetime as expires_in, so with 4 seconds the refresh has to
        // happen within the test.
        backend.tokenLifetimeSeconds = 4;
        AAuthentication login = discovered();
        assertEquals("http://127.0.0.1:" + backend.getHttpPort(), ABase.getServiceAddress());
        assertEquals(backend.sqlServer, new CCache("").loadString("sqlserver", ""));

        typeAndLogin(login, "demo", "demo");
        TestSupport.waitForStarted(login, ABooking.class);
        String token = ABase.getAccessToken().getAccessToken();
        assertTrue(backend.session(token).open);

        // The login recorded a start of TokenExpirationCounterService. Robolectric does not run
        // started services by itself, so the test builds the service from that intent and starts
        // it.
        Intent counter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TokenExpirationCounterService.class, counter).create().startCommand(0, 1);
        // Advancing the main looper by 3 seconds stays below the 4-second lifetime, so the token
        // must be refreshed before it expires.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitUntil(() -> !token.equals(ABase.getAccessToken().getAccessToken()));
        assertTrue(backend.session(ABase.getAccessToken().getAccessToken()).open);
        // ZaledniProgram.refresh removes the old token and files the same session under a new one,
        // so the old token has no session left.
        assertNull(backend.session(token));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        AAuthentication login = discovered();
        typeAndLogin(login, "demo", "napacno");
        // The expected toast is the 401 body ZaledniProgram.login sends for a wrong user password,
        // and no activity is started.
        TestSupport.waitUntil(() -> "Napačno uporabniško ime ali geslo".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyPasswordAsksForUserNameAndPassword() throws Exception {
        AAuthentication login = discovered();
        // An empty password is caught by the app, which shows enter_username_password.
        typeAndLogin(login, "demo", "");
        shadowOf(getMainLooper()).idle();
        assertTrue(TestSupport.showsText(login.getWindow().getDecorView(), login.getString(R.string.enter_username_password)));
    }

    @Test
    public void tooOldBackendIsRefused() throws Exception {
        backend.version = "1.0.9";
        AAuthentication login = discovered();
        typeAndLogin(login, "demo", "demo");
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("prestar"));
    }

    @Test
    public void changedSqlServerEmptiesTheCache() throws Exception {
        // A different SQL server and an existing tables.json are set up first. Once discovery
        // caches the backend's SQL server, the file must be gone and a version cached.
        new CCache("").storeString("sqlserver", "old\\SERVER");
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "tables.json").createNewFile());
        discovered();
        TestSupport.waitUntil(() -> backend.sqlServer.equals(new CCache("").loadString("sqlserver", "")));
        assertFalse(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "tables.json").exists());
        assertNotEquals("", GCacheHelper.loadString("version", ""));
    }

    @Test
    public void noBackendFoundClosesTheProgressAndSaysSo() throws Exception {
        // The backend is stopped before the screen is built, so discovery gets no answer. The test
        // expects the service_not_found toast and the last dialog no longer showing.
        backend.stop();
        AAuthentication login = Robolectric.buildActivity(AAuthentication.class).setup().get();
        TestSupport.waitUntil(() -> login.getString(R.string.service_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backendFoundButNotAnsweringClosesTheProgressAndSaysSo() throws Exception {
        // Binding to port 0 and closing at once gives a port number that, most likely, nothing
        // listens on any more.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // This socket answers discovery in place of ZaledniProgram, and the second resetApp points
        // discovery at it.
        try (DatagramSocket discovery = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            TestSupport.resetApp("discoveryAddress", "127.0.0.1:" + discovery.getLocalPort());
            new Thread(() -> {
                try {
                    // A single request is answered in the same form answerDiscovery uses,
                    // DISCOVERY_ANSWER plus a port, but it names the closed port and does not
                    // check the request text.
                    DatagramPacket request = new DatagramPacket(new byte[256], 256);
                    discovery.receive(request);
                    byte[] answer = (ZaledniProgram.DISCOVERY_ANSWER + closed).getBytes(StandardCharsets.US_ASCII);
                    discovery.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                } catch (IOException ignored) {
                }
            }).start();
            AAuthentication login = Robolectric.buildActivity(AAuthentication.class).setup().get();
            // Discovery succeeds but the HTTP calls find nothing listening, which must end in the
            // no_internet_connection toast with the dialog closed.
            TestSupport.waitUntil(() -> login.getString(R.string.no_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
