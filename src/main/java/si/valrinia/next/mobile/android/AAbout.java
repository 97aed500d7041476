/*
 * Shows the app's version and its patch notes as two text views in mainWindow. ATitledScreen's
 * onCreate creates mainWindow, so super.onCreate must run before either view is added.
 */
package si.valrinia.next.mobile.android;

import android.os.Bundle;
import android.widget.TextView;

import si.valrinia.next.mobile.BuildConfig;
import si.valrinia.next.mobile.R;

/**
 * The app's version and what is new in it.
 */
public class AAbout extends ATitledScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView version = new TextView(this);
        version.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
        mainWindow.addView(version);

        TextView patchNotes = new TextView(this);
        patchNotes.setText(getPatchNotes());
        mainWindow.addView(patchNotes);
    }
}
