package si.valrinia.next.mobile.android;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import si.valrinia.next.mobile.R;

/**
 * A screen without the drawer: the toolbar with the screen's title, and the screen's content in
 * mainWindow.
 */
public abstract class ATitledScreen extends ABase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.titled_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.ToolbarWhite));
        mainWindow = (LinearLayout) findViewById(R.id.TitledScreen_Content);
    }
}
