package si.valrinia.next.mobile.android;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import si.valrinia.next.mobile.R;

/**
 * A screen after login: the toolbar with the screen's title and the drawer button, the drawer
 * menu of the logged-in screens, and the screen's content in mainWindow.
 */
public abstract class ADrawerScreen extends ABase implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wrapNavigationDrawerAroundFunctionalityLayout(R.layout.titled_screen, R.menu.navigation_logged_in);
        setSupportActionBar((Toolbar) findViewById(R.id.ToolbarWhite));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mainWindow = (LinearLayout) findViewById(R.id.TitledScreen_Content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_navigation_drawer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        setOnItemSelectedListener(item);
        return false;
    }
}
