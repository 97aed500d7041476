package si.valrinia.next.mobile.android.security;

import android.content.Intent;
import android.os.Bundle;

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

        new CCache("").loadString("firstApplicationUse", "").isEmpty();

        this.startActivity(new Intent(this, AAuthentication.class));

    }

    final void proceedWithGlobalState( boolean isGlobal ) {

        GApplicationMode.SetGlobal( isGlobal );

        this.startActivity(new Intent(this, AAuthentication.class));

    }

}
