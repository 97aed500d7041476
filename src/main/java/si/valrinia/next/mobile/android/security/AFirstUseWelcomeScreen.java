/*
 * Startup screen that asks once whether the app runs in local or global mode. While no
 * firstApplicationUse value is cached, proceed shows the welcome layout with one listener per
 * choice. Each listener stores that value and calls proceedWithGlobalState, which saves the mode
 * and opens AAuthentication. Once the value exists, onCreate goes straight to the login screen.
 */
package si.valrinia.next.mobile.android.security;

import android.content.Intent;
import android.os.Bundle;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GApplicationMode;
import si.valrinia.next.mobile.common.storage.CCache;

public class AFirstUseWelcomeScreen extends ABase {

    static final String TAG = "AFirstUseWelcomeScreen_K";

    /* ================================================================================================
    ON START
    =================================================================================================*/

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        proceed();

    }

    private void proceed() {

        CCache cache = new CCache("");
        // Only emptiness is tested, so any stored value counts as a completed first use.
        if (cache.loadString("firstApplicationUse", "").isEmpty()) {
            setContentView(R.layout.security_first_use_welcome);
            findViewById(R.id.FirstUseWelcomeScreen_Button_0).setOnClickListener(new AFirstUseLocalClickListener(this, cache));
            findViewById(R.id.FirstUseWelcomeScreen_Button_1).setOnClickListener(new AFirstUseGlobalClickListener(this, cache));
            return;
        }

        this.startActivity(new Intent(this, AAuthentication.class));

    }

    final void proceedWithGlobalState( boolean isGlobal ) {

        // The mode must be saved first because AAuthentication's onCreate picks its layout and
        // views by GApplicationMode.isGlobal().
        GApplicationMode.SetGlobal( isGlobal );

        this.startActivity(new Intent(this, AAuthentication.class));

    }

}
