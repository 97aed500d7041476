/*
 * Tests ServiceCaller both against a ZaledniProgram and against an own HttpServer on loopback
 * whose answers are scripted. Each request to the own server takes the next "status body" entry
 * from answers and records its method, path and Authorization header in received. Tests therefore
 * queue answers before a call and read the log after it. screen() must run first: it opens the
 * login screen and waits for discovery to set the service address and cache the SQL server, after
 * which useOwnServer can repoint the app. thrown checks each expected failure by its exact
 * exception class.
 */
package si.valrinia.next.mobile.android.api;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.TestSupport;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.biro.hotelier.ABooking;
import si.valrinia.next.mobile.android.security.AAuthentication;
import si.valrinia.next.mobile.common.errorhandling.ServerDemandsAppRestartException;
import si.valrinia.next.mobile.common.errorhandling.ServerErrorException;
import si.valrinia.next.mobile.common.errorhandling.UnauthorizedException;
import si.valrinia.next.mobile.common.old_logic.security.SLogin;
import si.valrinia.next.mobile.common.storage.CCache;
import standin.ZaledniProgram;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceCallerTest {

    private ZaledniProgram backend;
    private HttpServer own;
    /** What the own server answers, in order: "status body". */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    /** What the own server received: "METHOD path Authorization". */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * One caller serves every call in a test; the address and token it uses follow ABase.settings,
     * as the tests that change those settings between calls show.
     */
    private final ServiceCaller caller = new ServiceCaller();

    @Before
    public void setUp() throws Exception {
        backend = new ZaledniProgram(0, 0).start();
        TestSupport.resetApp("discoveryAddress", "127.0.0.1:" + backend.getDiscoveryPort());
        // Port 0 binds a free port, read back later through getAddress().getPort(); a backlog of 0
        // leaves the queue length to the system default.
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // Every request needs an answer queued beforehand; on an empty queue remove throws
            // inside the handler.
            String answer = answers.remove();
            byte[] body = answer.substring(4).getBytes(StandardCharsets.ISO_8859_1);
            // A length of -1 tells HttpServer that no body follows; 0 would instead mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        own.start();
    }

    @After
    public void tearDown() {
        own.stop(0);
        backend.stop();
    }

    /** The login screen, once discovery has set the address and cached the version and SQL server. */
    private AAuthentication screen() throws InterruptedException {
        AAuthentication screen = Robolectric.buildActivity(AAuthentication.class).setup().get();
        // Both discovery results must be in place, the service address and the backend's SQL
        // server cached under "sqlserver", before any caller method can be checked.
        TestSupport.waitUntil(() -> !ABase.getServiceAddress().isEmpty() && backend.sqlServer.equals(new CCache("").loadString("sqlserver", "")));
        return screen;
    }

    /** The app, set up by screen(), pointed at the own server, with the token "bearer t". */
    private void useOwnServer() {
        ABase.settings.set("serviceAddress", "http://127.0.0.1:" + own.getAddress().getPort());
        // The token is stored as JSON, and the caller sends it as "bearer t", which is the header
        // recorded in received.
        ABase.settings.set("accessToken", "{\"access_token\":\"t\",\"token_type\":\"bearer\"}");
    }

    @Test
    public void theCallsWorkAgainstTheBackendAsTheAppJoinsThem() throws Exception {
        AAuthentication screen = screen();
        ((EditText) screen.findViewById(R.id.Authentication_AutoCompleteTextView_0)).setText("demo");
        ((EditText) screen.findViewById(R.id.Authentication_EditText_0)).setText("demo");
        screen.findViewById(R.id.Authentication_Button_0).performClick();
        TestSupport.waitForStarted(screen, ABooking.class);
        String token = ABase.getAccessToken().getAccessToken();
        assertTrue(backend.session(token).open);

        assertEquals(backend.version, caller.getBackendVersion());
        assertEquals(backend.sqlServer, caller.getSqlServer());
        assertTrue(caller.isSessionOpen());
        // The backend keeps the time it was sent as lastTime.
        caller.callDllTime("12:30");
        assertEquals("12:30", backend.lastTime);
        assertTrue(caller.callDll("{}", "GetMize").contains("\"name\":\"Miza 1\""));
        assertTrue(caller.callDllGet("GetMize").contains("\"tag\":\"VSTL\""));

        // Refreshing swaps the token: the backend forgets the old session entirely, so session
        // returns null, while the new session is open.
        assertTrue(caller.refreshAccessToken());
        String fresh = ABase.getAccessToken().getAccessToken();
        assertNull(backend.session(token));
        assertTrue(backend.session(fresh).open);
        assertTrue(caller.isSessionOpen());

        // After logout the new session still exists but is closed, and isSessionOpen reports
        // false.
        DllMiscApi.logout();
        assertFalse(backend.session(fresh).open);
        assertFalse(caller.isSessionOpen());

        // A token the backend does not know makes it answer unauthorized with this message.
        ABase.settings.set("accessToken", "{\"access_token\":\"x\",\"token_type\":\"bearer\"}");
        assertEquals("Seja ne obstaja", thrown(UnauthorizedException.class, () -> caller.callDllGet("GetMize")).getMessage());
    }

    @Test
    public void loginRaisesOn401And400And500AndReportsNoAnswer() throws Exception {
        AAuthentication screen = screen();
        // A wrong password raises UnauthorizedException, a missing password raises
        // ServerErrorException, and a 500 from the own server raises ServerErrorException whose
        // message is the response body.
        assertEquals("Napačno uporabniško ime ali geslo", thrown(UnauthorizedException.class, () -> caller.login(new SLogin("demo", "napacno"), screen)).getMessage());
        assertEquals("Manjka uporabniško ime ali geslo", thrown(ServerErrorException.class, () -> caller.login(new SLogin("demo", null), screen)).getMessage());
        useOwnServer();
        answers.add("500 Napaka streznika");
        assertEquals("Napaka streznika", thrown(ServerErrorException.class, () -> caller.login(new SLogin("demo", "demo"), screen)).getMessage());

        int closed;
        // Binding and immediately closing a socket yields a port with no listener. login then
        // throws nothing and instead shows login_unsuccessful once the main looper has run.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ABase.settings.set("serviceAddress", "http://127.0.0.1:" + closed);
        caller.login(new SLogin("demo", "demo"), screen);
        shadowOf(getMainLooper()).idle();
        assertTrue(TestSupport.showsText(screen.getWindow().getDecorView(), screen.getString(R.string.login_unsuccessful)));
    }

    @Test
    public void restartAndServerErrorsRaiseAndTheStreamReturnsTheBytes() throws Exception {
        screen();
        useOwnServer();
        // The four answers are consumed by the four calls below in order. A "Restart" body raises
        // ServerDemandsAppRestartException under 200 or 500, for both callDllStream and callDll,
        // while any other 500 body raises ServerErrorException carrying that body.
        for (String answer : new String[]{"200 Restart", "500 Restart", "500 Napaka", "500 Napaka"}) answers.add(answer);
        thrown(ServerDemandsAppRestartException.class, () -> caller.callDllStream("{}", "GetRacun"));
        thrown(ServerDemandsAppRestartException.class, () -> caller.callDll("{}", "Shrani"));
        assertEquals("Napaka", thrown(ServerErrorException.class, () -> caller.callDll("{}", "Shrani")).getMessage());
        thrown(ServerErrorException.class, () -> caller.callDllStream("{}", "GetRacun"));
        // Calls are POSTed to /api/dll/ plus the name, with the stored bearer token.
        assertEquals("POST /api/dll/GetRacun bearer t", received.get(0));

        answers.add("200 %PDF\u00e9\u00ff");
        assertArrayEquals(new byte[]{'%', 'P', 'D', 'F', (byte) 0xE9, (byte) 0xFF}, caller.callDllStream("{}", "GetRacun"));
    }

    @Test
    public void callDllPollsWhileTheAnswerIsProgress() throws Exception {
        screen();
        useOwnServer();
        // While the JSON answer's errorMessage reads Progress1 or Progress2, callDll repeats the
        // same request, so one call here costs three requests and returns the third body.
        answers.add("200 {\"errorMessage\":\"Progress1\"}");
        answers.add("200 {\"errorMessage\":\"Progress2\"}");
        answers.add("200 done");
        assertEquals("done", caller.callDll("{}", "Zakljuci"));
        assertEquals(3, received.size());
        assertEquals("POST /api/dll/Zakljuci bearer t", received.get(2));

        // A JSON array body is returned after a single request.
        answers.add("200 [1,2]");
        assertEquals("[1,2]", caller.callDll("{}", "Zakljuci"));
        assertEquals(4, received.size());

        // The plain body "Progress report" is returned as is, but a plain "Progress1" is polled
        // again, and the 401 that follows it ends the call with UnauthorizedException.
        answers.add("200 Progress report");
        assertEquals("Progress report", caller.callDll("{}", "Porocilo"));
        answers.add("200 Progress1");
        answers.add("401 Seja ne obstaja");
        assertEquals("Seja ne obstaja", thrown(UnauthorizedException.class, () -> caller.callDll("{}", "Zakljuci")).getMessage());

        own.stop(0);
        // With the own server stopped, the connection failure reaches the caller unwrapped as
        // HttpHostConnectException.
        thrown(HttpHostConnectException.class, () -> caller.callDll("{}", "Zakljuci"));
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Runs the call and requires the exact class, so a subclass fails the assert; the exception is
     * returned for message checks, and a call that throws nothing fails with an AssertionError
     * naming the expected type.
     */
    private static <T extends Exception> T thrown(Class<T> type, Call call) {
        try {
            call.run();
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            return type.cast(e);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
