package si.valrinia.next.mobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;

import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.common.storage.CSettings;
import standin.ZaledniProgram;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh app state, waiting for background work, and finding texts.
 */
public final class TestSupport {

    /** ABase loads settings once per process; each test starts as a new process would. */
    public static void resetApp(String... settings) throws Exception {
        for (String name : new String[]{"INIT", "PROGRESS"}) {
            Field field = ABase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("INIT") ? Boolean.FALSE : null);
        }
        CSettings file = new CSettings("app.settings");
        for (int i = 0; i < settings.length; i += 2) {
            file.set(settings[i], settings[i + 1]);
        }
        file.save(RuntimeEnvironment.getApplication());
    }

    /** Settings of a user who logged in to the backend as demo/demo: its address and token. */
    public static String[] loggedIn(ZaledniProgram backend) throws Exception {
        String address = "http://127.0.0.1:" + backend.getHttpPort();
        HttpURLConnection login = (HttpURLConnection) new URL(address + "/api/login").openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("{\"username\":\"demo\",\"password\":\"demo\"}".getBytes(StandardCharsets.UTF_8));
        }
        return new String[]{"serviceAddress", address, "accessToken", IOUtils.toString(login.getInputStream(), StandardCharsets.UTF_8)};
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another screen and returns its intent. */
    public static Intent waitForStarted(Activity activity, Class<?> screen) throws InterruptedException {
        waitUntil(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(screen.getName());
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Whether a shown view under root has exactly this text. */
    public static boolean showsText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The first view of this type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
