/*
 * Host stand-in: Robolectric plays the Android device. It starts the stand-in backend, launches
 * the launcher AFirstUseWelcomeScreen, follows the screens it starts and prints each screen's
 * class and visible texts. Not part of the test suite: run it with the README's start command.
 */
package si.valrinia.next.mobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.valrinia.next.mobile.android.security.AFirstUseWelcomeScreen;
import si.valrinia.next.mobile.common.storage.CSettings;
import standin.ZaledniProgram;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ZaledniProgram backend = new ZaledniProgram(0, 0).start();
        // Discovery of the local backend goes to this machine.
        CSettings settings = new CSettings("app.settings");
        settings.set("discoveryAddress", "127.0.0.1:" + backend.getDiscoveryPort());
        settings.save(RuntimeEnvironment.getApplication());

        Activity screen = Robolectric.buildActivity(AFirstUseWelcomeScreen.class).setup().get();
        for (int i = 0; i < 10 && screen != null; i++) {
            shadowOf(getMainLooper()).idle();
            System.out.println("== " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        backend.stop();
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("   " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
