/*
 * Click handler for the global option on the welcome screen: it stores a non-empty
 * firstApplicationUse value so the screen is skipped next time, then continues in global mode.
 */
package si.valrinia.next.mobile.android.security;

import android.view.View;

import si.valrinia.next.mobile.common.storage.CCache;

class AFirstUseGlobalClickListener implements View.OnClickListener{

    final AFirstUseWelcomeScreen screen;
    final CCache cache;

    AFirstUseGlobalClickListener( AFirstUseWelcomeScreen screen, CCache cache) {
        this.screen = screen;
        this.cache = cache;
    }

    @Override
    public void onClick( View v) {
        String value = "some";

        cache.storeString( "firstApplicationUse", value );

        final boolean isGlobal = true;
        screen.proceedWithGlobalState( isGlobal );
    }

}
