/*
 * Base activity that the app's screens extend, holding state and helpers they all share. The first
 * creation in a process reads the persisted settings store into static fields, then sets the
 * locale, loads typefaces and computes scaled font sizes. On each resume an instance compares its
 * own language and font counters with the static ones and either restarts itself or restyles its
 * views. It also handles the drawer menu items, keeps one progress dialog in a static field, and
 * offers toast, snackbar, keyboard, spinner and reflection-based getter/setter helpers. Logout and
 * exit write every setting back through saveSettings before leaving.
 */
package si.valrinia.next.mobile.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.api.DllMiscApi;
import si.valrinia.next.mobile.android.api.communication.AccessTokenGlobal;
import si.valrinia.next.mobile.android.biro.ABiro;
import si.valrinia.next.mobile.android.biro.pos.AAdvancedSettings;
import si.valrinia.next.mobile.android.biro.pos.printer.APrinterSettings;
import si.valrinia.next.mobile.android.biro.pos.printer.BluetoothHandler;
import si.valrinia.next.mobile.android.caching.CBironextCache;
import si.valrinia.next.mobile.android.common.EActivity;
import si.valrinia.next.mobile.android.common.async.CActivityStarter;
import si.valrinia.next.mobile.android.common.view.CArrayAdapter;
import si.valrinia.next.mobile.android.common.view.CSpinner;
import si.valrinia.next.mobile.android.security.AAuthentication;
import si.valrinia.next.mobile.common.conversion.GConv;
import si.valrinia.next.mobile.common.conversion.GSerialization;
import si.valrinia.next.mobile.common.misc.GActivityHelper;
import si.valrinia.next.mobile.common.misc.GGlobals;
import si.valrinia.next.mobile.common.misc.GMisc;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GApplicationMode;
import si.valrinia.next.mobile.common.security.AccessToken;
import si.valrinia.next.mobile.common.security.UserProfiles;
import si.valrinia.next.mobile.common.storage.CSettings;

@SuppressWarnings({"unused"})
public class ABase extends AppCompatActivity
{
    private static final String TAG = ABase.class.getSimpleName();

    // These statics are shared by every instance of every subclass, so values loaded by the first
    // activity stay visible to later ones until exit clears INIT and the next onCreate reloads
    // them.
    protected static UserProfiles USER_PROFILES;
    protected static Set<String> USERNAMES;
    protected static String LAST_USERNAME = "";
    protected static String SAVED_PASSWORD = "";
    // Compared with each instance's languageVersion in onResume; a mismatch makes that activity
    // restart itself through updateLanguage.
    protected static int LANGUAGE_VERSION;
    // Compared with each instance's fontVersion in onResume to decide whether its views need
    // restyling; exit sets it back to 0.
    protected static int FONT_VERSION;
    protected static String QUICK_ACCESS_ACTIVITY;
    protected static int ITEMS_PER_PAGE;
    protected static String AUTOLOGIN_ENABLED = "";
    // One dialog reference shared by all activities; each progressOpen call replaces it, and
    // progressClose dismisses whatever it holds at that moment.
    protected static ProgressDialog PROGRESS;
    protected static boolean DEBUG;

    // Language code read from settings, "sl" when nothing is stored; setLanguage maps only "sl"
    // and "en" to a locale.
    private static String language = "";

    // Set at the end of initialize and cleared by exit, so settings, locale and fonts load once
    // per run rather than once per activity.
    private static boolean INIT;
    // Created in loadSettings and set to null by exit; the getters, onResume and saveSettings all
    // read it, so they depend on initialize having run first.
    public static CSettings settings;
    // Font sizes are pixel values (dimension resource times FONT_SIZE_FACTOR) computed in
    // setFontSizes and applied with COMPLEX_UNIT_PX.
    public static float FONT_SIZE_TEXTVIEW;
    public static float FONT_SIZE_EDITTEXT;
    public static float FONT_SIZE_SPINNER;
    public static float FONT_SIZE_BUTTON;
    public static float FONT_SIZE_NAVIGATION;
    public static float FONT_SIZE_DATEPICKER;
    public static float FONT_SIZE_TIMEPICKER;
    // Loaded from asset files by setTypefaces; which files are used depends on IS_FONT_BOLD.
    public static Typeface TYPEFACE_NORMAL;
    public static Typeface TYPEFACE_BOLD;

    public static Typeface TYPEFACE_COURIER;
    public static Typeface TYPEFACE_ITALIC;

    // Persisted as the text of the boolean; on load anything other than "true" (ignoring case)
    // parses as false.
    public static boolean IS_FONT_BOLD;
    // Multiplier for every font size; loadSettings falls back to 1.0 when the stored text is
    // missing or not a number.
    public static float FONT_SIZE_FACTOR;

    // Per-instance copy of the language version, taken from the launching intent's
    // "languageVersion" extra, otherwise 0.
    private int languageVersion = 0;
    // Starts at -1 so that, with FONT_VERSION at 0, the first onResume of each instance always
    // runs updateFont.
    private int fontVersion = -1;

    // One-letter codes stored under "pictureSize"; PICTURE_SIZE holds the chosen one and is
    // reloaded from settings on every resume.
    public String PICTURE_SIZE_SMALL = "S";
    public String PICTURE_SIZE_MEDIUM = "M";
    public String PICTURE_SIZE_LARGE = "L";
    public String PICTURE_SIZE = null;

    // Alias of this, used inside anonymous classes and wherever the concrete subclass is inspected
    // through getClass.
    private Activity activity = this;

    // Stays false until the first onResume finishes, so the language comparison is skipped on the
    // resume that directly follows onCreate.
    private boolean init = false;

    // Created lazily by getBluetoothHandler, one per activity instance.
    protected BluetoothHandler bluetoothHandler;

    // Root view for updateFontDynamic; when a subclass leaves it null the dynamic pass does
    // nothing.
    protected LinearLayout mainWindow;

    // Registers this as the current activity, locks portrait orientation and publishes the
    // application context before anything else may need them. A restart triggered by
    // updateLanguage carries the synced languageVersion in its intent, so the new copy matches
    // LANGUAGE_VERSION and does not restart again.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GActivityHelper.CurrentActivity = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        GGlobals.APPLICATION_CONTEXT = getApplicationContext();

        Intent intent = getIntent();
        languageVersion = intent.getIntExtra("languageVersion", languageVersion);

        // INIT is static, so only the first activity created after launch (or after exit) runs
        // initialize.
        if(!INIT)
        {
            initialize();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // Runs on every return to the foreground: re-registers the current activity, reloads the
    // picture size, and restarts or restyles when the shared version counters have moved on.
    @Override
    protected void onResume()
    {
        super.onResume();

        GActivityHelper.CurrentActivity = this;

        // Reloaded here because a menu item in any activity may have changed and saved it while
        // this one was in the background.
        PICTURE_SIZE = settings.get("pictureSize", PICTURE_SIZE_MEDIUM);

        if(init)
        {
            if(languageVersion != LANGUAGE_VERSION)
            {
                // Syncing comes first because updateLanguage writes languageVersion into the
                // relaunch intent; the restarted activity then sees matching versions and stops.
                syncLanguageVersions();
                updateLanguage();
            }
        }

        init = true;

        // Example: a new instance has fontVersion -1 and FONT_VERSION 0, so updateFont runs and
        // syncFontVersions sets fontVersion to 0, and later resumes skip the restyle until
        // FONT_VERSION changes.
        if(fontVersion != FONT_VERSION)
        {
            updateFont();
            syncFontVersions();
        }
    }

    //
    //  Event handlers
    //
    @SuppressWarnings("all")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Declared final but assigned separately in each case; every case assigns it at most once
        // and then returns.
        final Intent intent;

        switch(id)
        {
            case android.R.id.home:
                // Compared by simple class name: in a class named ABooking the home arrow asks to
                // log out, elsewhere it behaves like back.
                if(this.getClass().getSimpleName().equals("ABooking"))
                {
                    showDialogDoYouWantToLogout();
                }
                else
                {
                    onBackPressed();
                }
                return true;

            case R.id.MenuItem_ToggleGlobal:
                // The drawer opens from the END side, and most items close it before acting; these
                // cases assume drawerLayout was set by
                // wrapNavigationDrawerAroundFunctionalityLayout.
                this.drawerLayout.closeDrawer(GravityCompat.END);

                // Flips the global mode and reopens authentication, since getAccessToken
                // deserializes a different token class depending on this mode.
                GApplicationMode.SetGlobal(!GApplicationMode.isGlobal());
                intent = new Intent(this, AAuthentication.class);
                startActivity(intent);
                return true;

            case R.id.MenuItem_ShowNavigationDrawer:
                this.drawerLayout.openDrawer(GravityCompat.END);
                return true;

            case R.id.MenuItem_ChangePrinter:
                this.drawerLayout.closeDrawer(GravityCompat.END);
                intent = new Intent(activity, APrinterSettings.class);
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
                // second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Exact class match, so subclasses of AAuthentication do not get the
                // sourceActivity extra.
                if(activity.getClass() == AAuthentication.class)
                {
                    new CActivityStarter(activity, intent.putExtra("sourceActivity", EActivity.Authentication)).execute();
                }
                else
                {
                    new CActivityStarter(activity, intent).execute();
                }

                return true;

            case R.id.MenuItem_PrintingLocationSettings:
                this.drawerLayout.closeDrawer(GravityCompat.END);
                intent = new Intent(activity, AAdvancedSettings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Hands the current activity's launching intent to the settings screen as
                // EXTRA_INTENT.
                intent.putExtra(Intent.EXTRA_INTENT, getIntent());
                startActivity(intent);
                return true;

            case R.id.MenuItem_SaveForQuickAccess:
                // Stores the canonical name of the current screen; saveSettings writes every
                // setting, not just this one.
                QUICK_ACCESS_ACTIVITY = activity.getClass().getCanonicalName();
                saveSettings();
                this.drawerLayout.closeDrawer(GravityCompat.END);
                Toast.makeText(activity, getResources().getString(R.string.quick_access_saved), Toast.LENGTH_SHORT).show();
                return true;

            case R.id.MenuItem_ResetQuickAccess:
                // An empty string marks that no quick-access screen is chosen.
                QUICK_ACCESS_ACTIVITY = "";
                saveSettings();
                this.drawerLayout.closeDrawer(GravityCompat.END);
                Toast.makeText(activity, getResources().getString(R.string.quick_access_reset), Toast.LENGTH_SHORT).show();
                return true;

            case R.id.MenuItem_About:
                this.drawerLayout.closeDrawer(GravityCompat.END);
                intent = new Intent(activity, AAbout.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if(activity.getClass() == AAuthentication.class)
                {
                    new CActivityStarter(activity, intent.putExtra("sourceActivity", EActivity.Authentication)).execute();
                }
                else
                {
                    new CActivityStarter(activity, intent).execute();
                }
                return true;

            case R.id.MenuItem_Exit:
                this.drawerLayout.closeDrawer(GravityCompat.END);
                exitWithPopup();
                return true;

            case R.id.MenuItem_Picture_Small:
                // Only this instance's field changes here, but it is saved, and other activities
                // pick it up from settings in onResume.
                PICTURE_SIZE = PICTURE_SIZE_SMALL;
                saveSettings();
                this.drawerLayout.closeDrawer(GravityCompat.END);
                Toast.makeText(activity, getResources().getString(R.string.picture_size_small), Toast.LENGTH_SHORT).show();
                return true;

            case R.id.MenuItem_Picture_Medium:
                PICTURE_SIZE = PICTURE_SIZE_MEDIUM;
                saveSettings();
                this.drawerLayout.closeDrawer(GravityCompat.END);
                Toast.makeText(activity, getResources().getString(R.string.picture_size_medium), Toast.LENGTH_SHORT).show();
                return true;

            case R.id.MenuItem_Picture_Large:
                PICTURE_SIZE = PICTURE_SIZE_LARGE;
                saveSettings();
                this.drawerLayout.closeDrawer(GravityCompat.END);
                Toast.makeText(activity, getResources().getString(R.string.picture_size_large), Toast.LENGTH_SHORT).show();
                return true;

            case R.id.MenuItem_Logout:
                this.drawerLayout.closeDrawer(GravityCompat.END);
                showDialogDoYouWantToLogout();
                return true;

            case R.id.MenuItem_GeneralSettings:
                this.drawerLayout.closeDrawer(GravityCompat.END);
                intent = new Intent(activity, AGeneralSettings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                new CActivityStarter(activity, intent).execute();
                return true;

            // Only closes the drawer.
            case R.id.MenuItem_AccountOption:
                this.drawerLayout.closeDrawer(GravityCompat.END);
                return true;

            case R.id.MenuItem_CacheInvalidate:
                this.drawerLayout.closeDrawer(GravityCompat.END);
                // Clears the cache without navigating, unlike resetCache, which also returns to
                // ABiro.
                cacheInvalidate();
                return true;

            case R.id.MenuItem_FontSizeLarger:
                // These three font items only show a fixed message and change no setting.
                Toast.makeText(getApplicationContext(), "Prihaja v naslednji verziji", Toast.LENGTH_LONG).show();
                return true;

            case R.id.MenuItem_FontSizeSmaller:
                Toast.makeText(getApplicationContext(), "Prihaja v naslednji verziji", Toast.LENGTH_LONG).show();
                return true;

            case R.id.MenuItem_FontBold:
                Toast.makeText(getApplicationContext(), "Prihaja v naslednji verziji", Toast.LENGTH_LONG).show();
                return true;
        }

        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // Reaches the support library's hidden MenuBuilder.setOptionalIconsVisible through reflection
    // so overflow items show their icons. The class is matched by simple name, and any reflection
    // failure is printed and ignored, so the panel is still prepared either way.
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu)
    {
        if(menu != null)
        {
            if (menu.getClass().getSimpleName().equals("MenuBuilder"))
            {
                try
                {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }

    //
    //  Initialization and getters
    //
    private void initialize()
    {
        // loadSettings must come first: setLanguage reads language, setTypefaces reads
        // IS_FONT_BOLD and setFontSizes reads FONT_SIZE_FACTOR, all filled here.
        loadSettings();
        setLanguage();
        setTypefaces();
        setFontSizes();

        // Set last, so initialize runs again on the next onCreate if it fails before this point.
        INIT = true;
    }

    //
    // Getters
    //
    public static AccessToken getAccessToken()
    {
        // Both modes read the same "accessToken" entry; only the class it is deserialized into
        // differs with the global mode.
        if(GApplicationMode.isGlobal())
        {
            return (AccessToken) GSerialization.deserialize(AccessTokenGlobal.class, settings.get("accessToken", ""));
        }
        else
        {
            return (AccessToken) GSerialization.deserialize(AccessToken.class, settings.get("accessToken", ""));
        }
    }

    public static String getServiceAddress()
    {
        return settings.get("serviceAddress", "");
    }

    // Size of the default display in physical pixels, as {width, height}.
    protected int[] getPixelResolution()
    {
        Display dis = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        dis.getSize(point);
        return new int[]{point.x, point.y};
    }

    // Divides pixel size by density to get density-independent units, e.g. 1080×1920 px at density
    // 3.0 gives 360×640.
    protected float[] getDensityResolution()
    {
        Display dis = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        dis.getMetrics(dm);
        float density = getDensity();
        return new float[]{dm.widthPixels / density, dm.heightPixels / density};
    }

    protected float getDensity()
    {
        return getResources().getDisplayMetrics().density;
    }

    // Relaunches this screen with its own intent so strings load under the new locale; the
    // languageVersion extra lets the new instance start already in sync.
    protected void updateLanguage()
    {
        final Intent intent = getIntent();
        intent.putExtra("languageVersion", languageVersion);

        finish();

        startActivity(intent);
    }

    protected void syncLanguageVersions()
    {
        languageVersion = LANGUAGE_VERSION;
    }

    // The bold option moves every style one weight heavier: normal uses the medium file, bold the
    // bold file, italic the medium italic. The monospace typeface is the same file in both cases.
    protected void setTypefaces()
    {
        final String pathNormal;
        final String pathItalic;
        final String pathBold;

        if(!IS_FONT_BOLD)
        {
            pathNormal  = "typefaces/Roboto-Regular.ttf";
            pathItalic  = "typefaces/Roboto-RegularItalic.ttf";
            pathBold    = "typefaces/Roboto-Medium.ttf";
        }
        else
        {
            pathNormal  = "typefaces/Roboto-Medium.ttf";
            pathItalic  = "typefaces/Roboto-MediumItalic.ttf";
            pathBold    = "typefaces/Roboto-Bold.ttf";
        }

        TYPEFACE_NORMAL = Typeface.createFromAsset(getApplicationContext().getAssets(), pathNormal);
        TYPEFACE_ITALIC = Typeface.createFromAsset(getApplicationContext().getAssets(), pathItalic);
        TYPEFACE_BOLD   = Typeface.createFromAsset(getApplicationContext().getAssets(), pathBold);
        TYPEFACE_COURIER= Typeface.createFromAsset(getApplicationContext().getAssets(), "typefaces/CourierNew-Bold.ttf");
    }
    // getDimensionPixelSize rounds each dimension to whole pixels before scaling, e.g. 16 px with
    // factor 1.25 gives 20.0.
    protected void setFontSizes()
    {
        FONT_SIZE_TEXTVIEW   = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.font_size_textview )*FONT_SIZE_FACTOR;
        FONT_SIZE_EDITTEXT   = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.font_size_edittext )*FONT_SIZE_FACTOR;
        FONT_SIZE_SPINNER    = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.font_size_spinner  )*FONT_SIZE_FACTOR;
        FONT_SIZE_BUTTON     = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.font_size_button   )*FONT_SIZE_FACTOR;
        FONT_SIZE_NAVIGATION = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.font_size_navigation)*FONT_SIZE_FACTOR;
        FONT_SIZE_DATEPICKER = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.font_size_datepicker)*FONT_SIZE_FACTOR;
        FONT_SIZE_TIMEPICKER = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.font_size_timepicker)*FONT_SIZE_FACTOR;
    }

    // Finds views by a naming rule: the class name without its first letter, the widget name and a
    // running index. For ABooking that gives ids such as Booking_TextView_0, Booking_TextView_1
    // and Booking_Button_0.
    protected void updateFont()
    {
        final String p = activity.getClass().getSimpleName().substring(1, activity.getClass().getSimpleName().length());

        // Each row holds a widget name, pixel size and typeface; updateFontDynamic uses only row
        // 0.
        Object[][] fontTable = new Object[][]
                {
                    {"TextView",                 FONT_SIZE_TEXTVIEW, TYPEFACE_NORMAL },
                    {"AutoCompleteTextView",     FONT_SIZE_EDITTEXT, TYPEFACE_NORMAL },
                    {"EditText",                 FONT_SIZE_EDITTEXT, TYPEFACE_NORMAL },
                    {"Button" ,                  FONT_SIZE_BUTTON  , TYPEFACE_BOLD   },
                    {"DatePicker",               FONT_SIZE_TEXTVIEW, TYPEFACE_NORMAL },
                    {"TimePicker",               FONT_SIZE_TEXTVIEW, TYPEFACE_NORMAL },
                };

        for(Object[] fontTableRow : fontTable)
        {
            int i = 0;

            // Indexes are probed from 0 until one has no view, so numbering must have no gaps:
            // with _0 and _2 but no _1, the _2 view keeps its old style.
            while(true)
            {
                final String id = p + "_" + String.valueOf(fontTableRow[0]) + "_" + i++;

                // Resolves the generated name to a resource id at runtime, so layouts only need to
                // follow the naming rule.
                final int xmlId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());

                TextView textView;
                if((textView = (TextView) activity.findViewById(xmlId)) != null)
                {
                    // Sizes are already in pixels, so PX units avoid a second density scaling.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontTableRow[1]);
                    textView.setTypeface((Typeface) fontTableRow[2]);
                }
                else
                {
                    break;
                }
            }
        }

        int i = 0;
        while(true)
        {
            // Spinner items are styled by their adapter, so the pass only asks each adapter to
            // redraw; it stops at the first missing spinner or one without an adapter.
            final String idSpinner  = p + "_Spinner_" + i++;
            final int xmlIdSpinner  = activity.getResources().getIdentifier(idSpinner, "id", activity.getPackageName());

            CSpinner spinner;
            // The adapter is cast to CArrayAdapter, which is the type populateCSpinner installs.
            if((spinner = (CSpinner) activity.findViewById(xmlIdSpinner)) != null && spinner.getAdapter() != null)
            {
                final CArrayAdapter adapter = (CArrayAdapter) spinner.getAdapter();

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            else
            {
                break;
            }
        }

        // Runs after the id-based pass, so any TextView under mainWindow ends up with the plain
        // TextView style.
        updateFontDynamic(fontTable, mainWindow);
    }

    // Walks the view tree depth-first; each TextView child, including buttons and edit texts since
    // they extend TextView, gets row 0's size and typeface, and nested groups are searched
    // recursively. A root that is itself a TextView is not changed.
    private void updateFontDynamic(Object[][] fontTable, Object object)
    {
        if(object == null)
        {
            return;
        }

        if(object instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) object;

            for(int i = 0; i < viewGroup.getChildCount(); i++)
            {
                if(viewGroup.getChildAt(i) instanceof TextView)
                {
                    TextView textView = (TextView) viewGroup.getChildAt(i);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontTable[0][1]);
                    textView.setTypeface((Typeface) fontTable[0][2]);
                }
                else if(viewGroup.getChildAt(i) instanceof ViewGroup)
                {
                    updateFontDynamic(fontTable, viewGroup.getChildAt(i));
                }
            }
        }
    }

    protected void syncFontVersions()
    {
        fontVersion = FONT_VERSION;
    }

    // Writes every persisted value each time; collections go through Gson as JSON and numbers and
    // booleans as text, matching how loadSettings parses them back. The save call stores the set
    // in the application context's storage.
    protected void saveSettings()
    {
        settings.set("language", language);
        settings.set("userProfiles", new Gson().toJson(USER_PROFILES));
        settings.set("usernames", new Gson().toJson(USERNAMES));
        settings.set("lastUsername", LAST_USERNAME);
        settings.set("savedPassword", SAVED_PASSWORD);
        settings.set("isFontBold", String.valueOf(IS_FONT_BOLD));
        settings.set("fontSizeFactor", String.valueOf(FONT_SIZE_FACTOR));
        settings.set("quickAccessActivity", QUICK_ACCESS_ACTIVITY);
        settings.set("itemsPerPage", String.valueOf(ITEMS_PER_PAGE));
        settings.set("pictureSize", PICTURE_SIZE);
        settings.set("autologinEnabled", AUTOLOGIN_ENABLED);
        settings.save(getApplicationContext());
    }

    // Only opens the shared progress dialog with the logout title; it changes no stored value.
    protected void resetSettings()
    {
        PROGRESS = progressOpen(R.string.logout, R.string.processing);
    }

    //
    //  UI stuff
    //
    public ProgressDialog progressOpen(final int resIdTitle, final int resIdMessage)
    {
        PROGRESS = new ProgressDialog(activity);
        PROGRESS.setTitle(getResources().getString(resIdTitle));
        PROGRESS.setMessage(getResources().getString(resIdMessage));
        PROGRESS.setCancelable(false);
        PROGRESS.setIndeterminate(true);
        PROGRESS.show();
        return PROGRESS;
    }

    public ProgressDialog progressOpen(final int resIdTitle, final String message)
    {
        PROGRESS = new ProgressDialog(activity);
        PROGRESS.setTitle(getResources().getString(resIdTitle));
        PROGRESS.setMessage(message);
        PROGRESS.setCancelable(false);
        PROGRESS.setIndeterminate(true);
        PROGRESS.show();
        return PROGRESS;
    }

    public ProgressDialog progressOpen(final String title, final String message)
    {
        PROGRESS = new ProgressDialog(activity);
        PROGRESS.setTitle(title);
        PROGRESS.setMessage(message);
        PROGRESS.setCancelable(false);
        PROGRESS.setIndeterminate(true);
        PROGRESS.show();
        return PROGRESS;
    }

    // Updates the message of an open dialog or opens a new one; the title is used only when a
    // dialog has to be opened.
    public void progressSetMessageOpen(final int resIdTitle, final int resIdMessage)
    {
        if(PROGRESS != null)
        {
            PROGRESS.setMessage(getResources().getString(resIdMessage));
        }
        else
        {
            progressOpen(resIdTitle, resIdMessage);
        }
    }

    protected void progressSetMessageOpen(final int resIdTitle, final String message)
    {
        if(PROGRESS != null)
        {
            PROGRESS.setMessage(message);
        }
        else
        {
            progressOpen(resIdTitle, message);
        }
    }

    // Does nothing when no dialog is open.
    protected void progressSetTitle(final int resIdTitle)
    {
        if(PROGRESS != null)
        {
            PROGRESS.setTitle(getResources().getString(resIdTitle));
        }
    }

    public void progressSetMessage(final int resIdMessage)
    {
        if(PROGRESS != null)
        {
            PROGRESS.setMessage(getResources().getString(resIdMessage));
        }
    }

    // Clearing the reference lets later SetMessageOpen calls open a new dialog, and repeated calls
    // do nothing.
    public void progressClose()
    {
        if(PROGRESS != null)
        {
            PROGRESS.dismiss();
            PROGRESS = null;
        }
    }

    // Posted to the UI thread so background threads can call it; the toast is long and centered on
    // screen.
    public void showToast(final String text)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Toast toast = Toast.makeText(ABase.this.activity, text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public void showToastShort(final String text)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Toast toast = Toast.makeText(ABase.this.activity, text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public void showToast(final int resID)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Toast toast = Toast.makeText(ABase.this.activity, getResources().getString(resID), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    // Finds the snackbar anchor by the same naming rule as updateFont, e.g.
    // Booking_CoordinatorLayout for ABooking.
    protected void showSnackbar(int stringResId)
    {
        final String layoutName = activity.getClass().getSimpleName().substring(1, activity.getClass().getSimpleName().length()) + "_CoordinatorLayout";
        final int id = this.getResources().getIdentifier(layoutName, "id", this.getPackageName());
        final String s = getResources().getString(stringResId);
        Snackbar.make(findViewById(id), s, Snackbar.LENGTH_LONG).show();
    }

    // Uses the given layout directly, with no lookup by name.
    protected void showSnackbar(CoordinatorLayout coordinatorLayout, int stringResId)
    {
        Snackbar.make(coordinatorLayout, getResources().getString(stringResId), Snackbar.LENGTH_LONG).show();
    }

    protected void showSnackbar(String text)
    {
        final String layoutName = activity.getClass().getSimpleName().substring(1, activity.getClass().getSimpleName().length()) + "_CoordinatorLayout";
        final int id = this.getResources().getIdentifier(layoutName, "id", this.getPackageName());
        Snackbar.make(findViewById(id), text, Snackbar.LENGTH_LONG).show();
    }

    protected void showSnackbar(CoordinatorLayout coordinatorLayout, String text)
    {
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).show();
    }

    // Works only when a view has focus; otherwise nothing happens.
    public void showKeyboard()
    {
        View view = getCurrentFocus();

        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    // Uses the focused view's window token; without a focused view the keyboard is left as is.
    protected void hideKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // The item layout comes from the spinner and the dropdown layout is shared; the resulting
    // CArrayAdapter is what updateFont looks for on spinners.
    protected <T> void populateCSpinner(CSpinner cSpinner, List<T> list)
    {
        CArrayAdapter<T> adapter = new CArrayAdapter<T>(activity, cSpinner.getItemResource(), list);
        adapter.setDropDownViewResource(R.layout.misc_spinner_dropdown_item);
        cSpinner.setAdapter(adapter);
    }

    // Uses the platform's plain spinner layouts.
    protected void populateSpinner(Spinner spinner, ArrayList<String> dataArray)
    {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    protected void clearEditText(EditText editText)
    {
        editText.setText("");
    }

    // The id must name an EditText.
    protected String getEditTextText(int id)
    {
        return ((EditText) findViewById(id)).getText().toString();
    }

    // The drawer layout must become the content view before the menu is set, because the
    // NavigationView lives inside it.
    protected void wrapNavigationDrawerAroundFunctionalityLayout(int layoutFunctionality, int navigationDrawerMenuLayout)
    {
        addFunctionalityLayoutToNavigationDrawerLayout(layoutFunctionality);
        setNewNavigationDrawerMenuLayout(navigationDrawerMenuLayout);
    }

    // Assigned in addFunctionalityLayoutToNavigationDrawerLayout; every menu case that opens or
    // closes the drawer depends on it.
    protected DrawerLayout drawerLayout;

    private void addFunctionalityLayoutToNavigationDrawerLayout(int layoutFunctionality)
    {
        setContentView(R.layout.navigation_drawer);

        // Added at index 0 because DrawerLayout treats its first child as the main content and the
        // later children as drawer panels.
        View wrapperLayout = LayoutInflater.from(this).inflate(layoutFunctionality, null, false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout != null)
        {
            drawerLayout.addView(wrapperLayout, 0);
        }
    }

    private void setNewNavigationDrawerMenuLayout(int navigationDrawerMenuLayout)
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.left_drawer);

        if (navigationView != null)
        {
            // Clearing first replaces the menu instead of appending to whatever was inflated
            // before.
            navigationView.getMenu().clear();

            navigationView.inflateMenu(navigationDrawerMenuLayout);

            // The cast requires the subclass to implement OnNavigationItemSelectedListener.
            navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) this);
        }
    }

    // Inserts at position 0 a new T whose set<methodName>(String) receives the localized "all"
    // text, e.g. methodName "Name" calls setName with that text.
    protected <T> void addAllElement(Class<T> caller, List<T> listToAddTo, String methodName)
    {
        addCustomElement(caller, listToAddTo, 0, methodName, String.class, getResources().getString(R.string.all));
    }

    // Builds a T with its public no-argument constructor and calls set<methodName> with tmpl. An
    // exception is printed and the element is still added, as null if construction failed.
    // Integer.MAX_VALUE as position means append.
    protected <T, U> void addCustomElement(Class<T> caller, List<T> listToAddTo, int addToPosition, String methodName, Class<U> t, U tmpl)
    {
        T tmpT = null;

        try
        {
            tmpT = caller.newInstance();
            Method setter = caller.getMethod("set" + methodName, t);
            setter.invoke(tmpT, tmpl);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (addToPosition == Integer.MAX_VALUE)
        {
            listToAddTo.add(tmpT);
        }
        else
        {
            listToAddTo.add(addToPosition, tmpT);
        }
    }

    // Public methods only, including inherited ones.
    protected <T> Method[] getClassMethods(Class<T> caller)
    {
        return caller.getMethods();
    }

    // Returns the first parameter type of the first method with that name, or null when no method
    // has that name.
    protected Class<?> getMethodParameterType(Method[] methodArray, String methodName)
    {
        for (Method currentMethod : methodArray)
        {
            if (currentMethod.getName().equals(methodName))
            {
                return currentMethod.getParameterTypes()[0];
            }
        }

        return  null;
    }

    // Calls get<attribute> on the instance. A mode of 1 formats the DateTime result as "d. M.
    // yyyy", 2 formats it as "HH:mm", and any other value uses toString. Exceptions are printed.
    protected <T> String getAttributeValue(Class<T> caller, T instanceOfCaller, String attribute, int formatDateTimeSpinner)
    {
        Object attributeValue = null;

        try
        {
            String getterName = "get" + attribute;
            Method method = caller.getMethod(getterName);
            attributeValue = method.invoke(instanceOfCaller);

            if(formatDateTimeSpinner == 1)
            {
                attributeValue = GConv.dtToDtStr ((DateTime) attributeValue,"d. M. yyyy" );
            }
            else if(formatDateTimeSpinner == 2)
            {
                attributeValue = GConv.dtToDtStr ((DateTime) attributeValue,"HH:mm" );
            }
            else
            {
                attributeValue = attributeValue.toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return (String) attributeValue;
    }

    // Calls set<attribute>(t), turning the text into the parameter type with GMisc.parseNumber;
    // exceptions are printed and the value is left unset.
    protected <T, U> void setAttributeValue(Class<T> generic, T instanceOfCaller, String attribute, Class<U> t, String value)
    {
        try
        {
            String setterName = "set" + attribute;
            Method method = generic.getMethod(setterName, t);
            method.invoke(instanceOfCaller, GMisc.parseNumber(value, t));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // On yes, shows the exit progress dialog; from the authentication screen it exits directly,
    // and elsewhere it goes through logoutAndExit, which also ends in exit.
    protected void exitWithPopup()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        PROGRESS = progressOpen(R.string.exit, R.string.processing);

                        if(activity.getClass() == AAuthentication.class)
                        {
                            exit();
                        }
                        else
                        {
                            logoutAndExit();
                        }

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.exit_question).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
    }

    // Asks before logging out. On yes, the logout call runs on a background thread to keep network
    // work off the UI thread. A failure only shows a fixed toast, and the app then returns to the
    // login screen in either case.
    protected void showDialogDoYouWantToLogout()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        progressSetMessageOpen(R.string.logout, R.string.processing);

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    DllMiscApi.logout();
                                }
                                catch (Throwable e)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(ABase.this, "Ponastavitev neuspesna", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                // Runs after the try/catch, so the login screen is reached whether
                                // or not the server logout succeeded.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        goToLoginScreenCleanly(null);
                                    }
                                });
                            }
                        }).start();

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back cancels the dialog and consumes the key so it does not reach the activity.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    arg0.cancel();

                    return true;
                }

                return false;
            }
        });
        builder.setMessage(getResources().getString(R.string.do_you_want_to_logout))
                .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
    }

    // Shows the error and closes the progress dialog on the UI thread, then returns to the login
    // screen without an error extra.
    protected void safelyLogOutWithErrorMessage(String message)
    {
        informUserOfError(message);

        goToLoginScreenCleanly(null);
    }

    // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing authentication screen
    // and reuses it. The message travels as EXTRA_ON_ERROR, and the starter receives the current
    // PROGRESS dialog.
    public void goToLoginScreenCleanly(String message)
    {
        Intent restartIntent = new Intent(activity, AAuthentication.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        restartIntent.putExtra(AAuthentication.EXTRA_ON_ERROR, message);
        new CActivityStarter(activity, restartIntent, PROGRESS).execute();
    }

    // True only when every result is PERMISSION_GRANTED; an empty array gives true.
    protected boolean allPermissionsGranted(int[] grantResults)
    {
        for(int grantResult : grantResults)

            if (grantResult != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        return true;
    }

    // Checks each permission live; stops at the first one not granted, and an empty array gives
    // true.
    public boolean permissionsGranted(String[] permissions)
    {
        for(String permission: permissions)
        {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

    // Clears the cache, then returns to ABiro, finishing the activities above it so screens reload
    // their data.
    protected void resetCache()
    {
        CBironextCache.invalidate();
        new CActivityStarter(activity, new Intent(activity, ABiro.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)).execute();
    }

    protected void cacheInvalidate()
    {
        CBironextCache.invalidate();
    }

    // Keeps each view's current background for the enabled, unpressed state and uses a fixed color
    // while pressed; ids with no view are skipped.
    protected void setViewOnClickAnimation(int... listElementIdList)
    {
        for (int listElementId: listElementIdList)
        {
            if (findViewById(listElementId) != null)
            {
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, findViewById(listElementId).getBackground());
                background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#607d8b")));
                findViewById(listElementId).setBackground(background);
            }
        }
    }

    // Sends the item through the same handling as the options menu.
    protected void setOnItemSelectedListener(MenuItem menuItem)
    {
        onOptionsItemSelected(menuItem);
    }

    // A null or empty message is replaced by the generic server error text; the progress dialog
    // closes before the toast shows, both on the UI thread.
    protected void informUserOfError(String message)
    {
        if(message == null || message.equals(""))
        {
            message = getString(R.string.server_error);
        }

        final String finalMessage = message;

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressClose();
                showToast(finalMessage);
            }
        });
    }

    // The switch is over a fixed literal, so it returns the id-scanning patch notes.
    @SuppressWarnings("ConstantConditions")
    protected int getPatchNotes()
    {
        switch("flavorIdScanning")
        {
            case "flavorIdScanning":
                return R.string.patch_notes_flavor_id_scanning;

            case "flavorOrder":
                return R.string.patch_notes_flavor_order_tab;

            case "flavorQrScanningReceivedInvoices":
                return R.string.patch_notes_flavor_qr_scanning_received_invoices;

            default:
                return R.string.patch_notes;
        }
    }

    // Created on first use and reused for the rest of this activity's life.
    public BluetoothHandler getBluetoothHandler()
    {
        if(bluetoothHandler == null)
        {
            bluetoothHandler = new BluetoothHandler(this);
        }

        return bluetoothHandler;
    }

    // Saves all settings, then returns to the login screen.
    protected void logout()
    {
        reset();
        goToLoginScreenCleanly(null);
    }

    private void logoutAndExit()
    {
        exit();
    }

    // Saves settings, then clears the shared state so the next onCreate runs initialize again.
    // finishAffinity closes every activity of this task below this one as well.
    private void exit()
    {
        reset();

        settings      = null;
        INIT          = false;
        FONT_VERSION  = 0;

        progressClose();

        finishAffinity();
    }

    //
    //  Data exchange
    //
    private void reset()
    {
        saveSettings();
    }

    // Reads "app.settings" and fills every static setting with a default. When Gson yields null
    // for the user profiles or usernames, an empty object is used so later code never sees null.
    private void loadSettings()
    {
        settings = new CSettings("app.settings");
        settings.load(getApplicationContext());
        language                = settings.get("language"           , "sl");
        USER_PROFILES           = new Gson().fromJson(settings.get("userProfiles", ""), new TypeToken<UserProfiles>() {}.getType());
        USER_PROFILES           = USER_PROFILES != null ? USER_PROFILES : new UserProfiles();
        USERNAMES               = new Gson().fromJson(settings.get("usernames", ""), new TypeToken<Set<String>>() {}.getType());
        USERNAMES               = USERNAMES != null ? USERNAMES : new HashSet<String>();
        LAST_USERNAME           = settings.get("lastUsername"        , "");
        SAVED_PASSWORD          = settings.get("savedPassword"       , "");
        IS_FONT_BOLD            = Boolean.parseBoolean( settings.get("isFontBold"           , ""));
        // NumberUtils falls back to the given default when the text does not parse, e.g. "abc"
        // gives 1.0.
        FONT_SIZE_FACTOR        = NumberUtils.toFloat(                   settings.get("fontSizeFactor"        , ""), 1.0f );
        QUICK_ACCESS_ACTIVITY   = settings.get("quickAccessActivity", "");
        // The items-per-page default comes from an integer resource when nothing valid is stored.
        ITEMS_PER_PAGE          = NumberUtils.toInt(settings.get("itemsPerPage", ""), getResources().getInteger(R.integer.items_per_page));
        PICTURE_SIZE            = settings.get("pictureSize", PICTURE_SIZE_MEDIUM);
    }

    // Changes the application-wide configuration, so strings loaded afterwards use that locale; a
    // code other than "sl" or "en" keeps the current locale.
    private void setLanguage()
    {
        final Resources resources       = getApplicationContext().getResources();
        final Configuration config      = resources.getConfiguration();

        switch(language)
        {
            case "sl":
                config.locale   = GGlobals.LOCALE_SL;
                break;

            case "en":
                config.locale   = GGlobals.LOCALE_EN;

                break;
        }

        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
