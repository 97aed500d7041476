/*
 * Login screen. In global mode it asks for a company tax number, a company password, a username
 * and a password; in local mode it asks for a username, a password and an optional host. It signs
 * in against the configured service. onCreate builds the layout for the current mode and may check
 * for a newer app version on a background thread, then calls setup, which either opens the
 * stored-account list or prepares an empty form. A login click stores the service address, checks
 * the fields, tests the connection and runs the login on a worker thread; onLoginSuccess or
 * onLoginFailure finishes it. Success stores the token and account, starts the token expiration
 * service and opens the booking screen.
 */
package si.valrinia.next.mobile.android.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.api.ServiceCaller;
import si.valrinia.next.mobile.android.api.ServiceDiscoverer;
import si.valrinia.next.mobile.android.biro.hotelier.ABooking;
import si.valrinia.next.mobile.android.common.async.CActivityStarter;
import si.valrinia.next.mobile.android.common.async.CConnectionTester;
import si.valrinia.next.mobile.android.common.view.CArrayAdapter;
import si.valrinia.next.mobile.android.common.view.CInstantAutoComplete;
import si.valrinia.next.mobile.android.security.account_list.AAccountList;
import si.valrinia.next.mobile.android.security.account_list.SAccountCredentialsGlobal;
import si.valrinia.next.mobile.android.security.version_update.AUpdateLandingPage;
import si.valrinia.next.mobile.android.security.version_update.VersionRetriever;
import si.valrinia.next.mobile.common.conversion.GSerialization;
import si.valrinia.next.mobile.common.errorhandling.ServerErrorException;
import si.valrinia.next.mobile.common.errorhandling.UnauthorizedException;
import si.valrinia.next.mobile.common.misc.BackendVersion;
import si.valrinia.next.mobile.common.misc.GCacheHelper;
import si.valrinia.next.mobile.common.misc.GGlobals;
import si.valrinia.next.mobile.common.misc.GMisc;
import si.valrinia.next.mobile.common.misc.ICallbackJson;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GApplicationMode;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GGlobalAddress;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GStoredGlobalAccounts;
import si.valrinia.next.mobile.common.old_logic.security.SLogin;
import si.valrinia.next.mobile.common.old_logic.security.SLoginGlobal;
import si.valrinia.next.mobile.common.security.AccessToken;
import si.valrinia.next.mobile.common.security.UserProfiles;
import si.valrinia.next.mobile.common.storage.CCache;

/**
 * Navigation drawer clicks are forwarded to setOnItemSelectedListener.
 */
public class AAuthentication
        extends ABase
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Intent extra carrying an error message for this screen. It is forwarded to the account list,
     * and displayErrorIfPresentInIntent shows it as a delayed toast.
     */
    public static final String EXTRA_ON_ERROR = "AAUTHENTICATION_EXTRA_ON_ERROR";

    static final String TAG = "AAuthentication_K";

    // Main screen elements
    private CInstantAutoComplete taxNumber, username;
    private EditText companyPassword, password;
    private EditText localIPAddress;
    private CheckBox viewKeepMeLoggedIn, viewSavePasswords;
    private Button btnAddrchange1;
    private Button btnAddrchange2;

    /**
     * The company fields start empty because local mode never reads them, yet both values are
     * still passed to verifyInternetConnectionAndLogin.
     */
    private String taxNumberText = "";
    private String companyPasswordText = "";
    /**
     * Filled on each login click and read again in onLoginSuccess to store the account.
     */
    private String usernameText;
    private String passwordText;

    private LinearLayout
            parentOfTaxNumber, parentOfCompanyPassword,
            parentOfUsername, parentOfPassword;
    /**
     * System font scale, read in onCreate and used by setHeightOfElements to enlarge the field
     * rows.
     */
    private float fontScale;

    /**
     * Kept as a field because startTokenExpirationCounterService serializes it after a successful
     * login.
     */
    private SLogin loginRequest;

    private Activity activity = this;

    /**
     * The first onResume comes right after onCreate, which has already started setup or the
     * version check, so only later resumes rerun setup.
     */
    boolean isFirstLoad = true;
    /**
     * Set when the update page returns RESULT_OK; once set, onCreate skips the version check.
     */
    boolean updateSkipped = false;
    /**
     * Set after an account is picked from the list, so the next onResume skips setup once;
     * otherwise setup would open the list again.
     */
    boolean noOnResume = false;


    /*
    ON START
    ================================================================================================
    */

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setLayout();
        getViewReferences();

        fontScale = getResources().getConfiguration().fontScale;
        // Only enlarged fonts resize the rows, e.g. fontScale 1.15 turns a 120 px row into 138 px.
        if (fontScale > 1) {setHeightOfElements();}

        setViewOnClickAnimation( R.id.Authentication_Button_0 );

        // The address switch buttons are bound only in the global layout, so they are wired only
        // in that mode.
        if ( GApplicationMode.isGlobal() ){
            initSecretFeature();
        }

        if( isProductionGlobalFlavour() && !updateSkipped) {
            // Application is a GLOBAL BUILD and NOT a DEVELOPMENT BUILD

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread. The outcome is posted back with runOnUiThread
                    // because the follow-up starts an activity or calls setup.
                    final boolean isMostRecent = VersionRetriever.isMostRecent(getApplicationContext());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        if (! isMostRecent) {
                                // An outdated app opens the update page with request 12843. When
                                // it returns, onActivityResult sets updateSkipped and the
                                // following onResume runs setup, since isFirstLoad is already
                                // false.
                                Intent intent = new Intent(AAuthentication.this, AUpdateLandingPage.class);
                            AAuthentication.this.startActivityForResult(intent,12843);

                            } else {
                            prepareAAuthentication();
                            }

                        }
                    });


                }
            });
            t.start();

        } else {prepareAAuthentication();}

    }

    /**
     * First setup, reached once the version check passes or is not needed.
     */
    void prepareAAuthentication(){
        setup();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() keeps returning the original intent, so the new error is copied into it for
        // setup and displayErrorIfPresentInIntent to read. A null error leaves any earlier value
        // in place.
        String error = intent.getStringExtra(EXTRA_ON_ERROR);
        if(error != null)
            this.getIntent().putExtra(EXTRA_ON_ERROR, error);
    }

    @Override
    public void onBackPressed( )
    {
        AAccountList aal = new AAccountList();
        // With stored accounts, back returns to the account list (request 43443) and forwards the
        // error. With none, it leaves through exitWithPopup.
        int size = aal.getNumberOfAccounts();
        if (size > 0){
            Intent intent = new Intent( this, AAccountList.class );
            intent.putExtra(EXTRA_ON_ERROR, getIntent().getStringExtra(EXTRA_ON_ERROR));
            startActivityForResult(intent, 43443);
        }
        else{
            exitWithPopup();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater( ).inflate( R.menu.show_navigation_drawer, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onNavigationItemSelected( MenuItem item ) {
        setOnItemSelectedListener( item );
        // Returning false leaves the drawer item unhighlighted.
        return false;
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Consumes the flag, so only one resume is skipped.
        if( noOnResume ) { noOnResume = false; return; }

        Log.d( TAG, "OnResume" );
        if ( !isFirstLoad ){
            setup();
        }
        isFirstLoad = false;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        Log.d( TAG, "OnActivityResult" );

        if( resultCode == RESULT_OK ) {
            if( requestCode == 43443 ){
                // The resume that follows this result must not call setup, or the account list
                // would open again.
                noOnResume = true;

                String accountCredentialsString = data.getStringExtra( "EXTRA_CREDENTIAL_AACCOUNTLIST" );
                // The list screen returns the chosen account serialized as a list; only its first
                // element is used.
                List<SAccountCredentialsGlobal> l = GStoredGlobalAccounts.fromString( accountCredentialsString );

                SAccountCredentialsGlobal clickedAccount = l.get( 0 );

                // Only the tax number, company password and username are filled; the user still
                // types the password.
                this.taxNumber.setText( clickedAccount.getCompany_tax() );
                this.companyPassword.setText( clickedAccount.getCompany_pass() );
                this.username.setText( clickedAccount.getValrinia_username() );
            }
            else if( requestCode == 12843 ) {
                updateSkipped = true;
            }
        }
        else {
            if (resultCode == RESULT_CANCELED){
                if( requestCode == 43443){
                    boolean newAccount = data.getBooleanExtra( "EXTRA_NEW_ACCOUNT_AACCOUNTLIST", false );
                    // Cancelling the list marks the intent as a new account, so the setup run by
                    // the next onResume shows the empty form instead of reopening the list.
                    getIntent().putExtra("EXTRA_NEW_ACCOUNT_AACCOUNTLIST", true);
                }
            }
        }


    }


    /*
    USER ACTIONS
    ================================================================================================
    */

    public void onLoginButtonClicked( View ignore ) {

        if( !GApplicationMode.isGlobal() ) {
            String version = GCacheHelper.loadString( "version", "" );

            BackendVersion backendVersion = new BackendVersion( version );
            if( backendVersion.IsGreaterOrEquals( "1.1.0.3" ) ) {

                if( !localIPAddress.getText( ).toString( ).isEmpty( ) ) {
                    settings.set( "serviceAddress",
                            "http://" + localIPAddress.getText( ).toString( ) + ":" + "19000" );

                    settings.save( this );
                }
            }
            else {
                Toast.makeText( this, "Zaledni program Valrinia Next Desktop je prestar. " +
                                "Prosimo zaprite aplikacijo, " +
                                "nadgradite zaledni program in poskusite ponovno.", Toast.LENGTH_LONG )
                        .show( );
                return;
            }
        }
        else {
            Log.d( TAG, GGlobalAddress.Get() );
            // Global mode always uses the stored global address, which the hidden address switch
            // may have changed.
            settings.set( "serviceAddress", GGlobalAddress.Get() );
            settings.save( this );
        }

        usernameText = username.getText( ).toString( );
        passwordText = password.getText( ).toString( );

        if( GApplicationMode.isGlobal() ) {

            taxNumberText = taxNumber.getText( ).toString( );
            companyPasswordText = companyPassword.getText( ).toString( );

            // Global mode requires all four fields; local mode requires only the username and
            // password.
            if( taxNumberText.isEmpty( ) || companyPasswordText.isEmpty( ) ||
                    usernameText.isEmpty( ) || passwordText.isEmpty( ) ) {

                showSnackbar( R.string.enter_username_password );
                return;
            }

        }

        else {
            if( usernameText.isEmpty( ) || passwordText.isEmpty( ) ) {
                showSnackbar( R.string.enter_username_password );
                return;
            }
        }

        hideKeyboard();
        // The connection test runs first, and the login starts only if the test gets a response.
        verifyInternetConnectionAndLogin( taxNumberText, companyPasswordText, usernameText, passwordText );

    }



    /*
    LOGIN CALLBACKS
    ================================================================================================
    */

    public void onLoginSuccess( AccessToken accessToken ) {

        // Closes the progress dialog and stores the serialized token in settings.
        progressClose();

        settings.set( "accessToken", GSerialization.serialize( accessToken ) );

        if( GApplicationMode.isGlobal() ) {
            // The passwords are stored only while "save passwords" is checked.
            String storedCompanyPassword = viewSavePasswords.isChecked() ? companyPasswordText : "";
            // Passwords are stored as empty strings while the box is unchecked, so the account is
            // remembered without them.
            String storedPassword = viewSavePasswords.isChecked() ? passwordText : "";
            // Accounts are keyed by tax number plus username; Replace updates an existing entry
            // instead of adding a duplicate.
            if( GStoredGlobalAccounts.Contains( taxNumberText, usernameText ) ) {
                GStoredGlobalAccounts.Replace( taxNumberText,
                        storedCompanyPassword, usernameText, storedPassword, null);
            }
            else {
                GStoredGlobalAccounts.Add(
                        new SAccountCredentialsGlobal(taxNumberText, "untitled", storedCompanyPassword,
                                usernameText, storedPassword) );
            }
            // The current account key is the two values joined, e.g. "12345678" and "desk" give
            // "12345678desk".
            settings.set( "currentAccount", taxNumberText + usernameText );

        }

        else {
            settings.set( "currentAccount", usernameText );
        }

        startTokenExpirationCounterService(accessToken);

        // saveSettings runs after all settings.set calls above, so the token and current account
        // are persisted before the next screen opens.
        saveSettings();
        proceedToNextActivity();
    }

    public void onLoginFailure( final String message) {
        progressClose();
        showSnackbar(message);
    }


    public void onServiceDiscoverySuccess(String serviceIP, String servicePort ) {
        // Called with the discovered endpoint, which is stored at once so the ServiceCaller calls
        // below use it.
        settings.set( "serviceAddress", "http://" + serviceIP + ":" +  servicePort );
        settings.save( this );
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    ServiceCaller sc = new ServiceCaller();

                    // Cached so that onLoginButtonClicked can check the minimum backend version.
                    String version = sc.getBackendVersion();
                    Log.d(TAG, "version: " + version);
                    GCacheHelper.storeString("version", version);

                    String sqlserver = sc.getSqlServer();
                    Log.d(TAG, "sqlserver: " + sqlserver);
                    CCache c = new CCache("");
                    String sqlserverOld = c.loadString("sqlserver", "");
                    // The cache is cleared when the backend's SQL server differs from the cached
                    // one. On first use the cached value is "", so any returned name clears it
                    // once and is then stored.
                    if(sqlserverOld.equals(sqlserver)){
                        progressClose();
                    }else{
                        // A different SQL server was discovered, so the cached data is no longer valid
                        cacheInvalidate();
                        c.storeString("sqlserver", sqlserver);
                        progressClose();
                    }
                }
                catch(IOException ex){
                    // On a network error the dialog is closed and a no-connection toast is shown.
                    progressClose();
                    showToast( R.string.no_internet_connection );
                }
            }
        });
        t.start();

    }

    /*
    ACTION METHODS
    ================================================================================================
    */

    private boolean setup() {
        // In global mode, with stored accounts and no new-account marker, the account list opens
        // with request 43443. Otherwise the empty form is prepared and any incoming error is
        // shown. Always returns true.
        boolean newAccount = getIntent().getBooleanExtra( "EXTRA_NEW_ACCOUNT_AACCOUNTLIST", false );
        List<SAccountCredentialsGlobal> cl = GStoredGlobalAccounts.Get();

        if( GApplicationMode.isGlobal() && !newAccount && cl.size() != 0 ) {

            Intent intent = new Intent( this, AAccountList.class );
            intent.putExtra( EXTRA_ON_ERROR, getIntent( ).getStringExtra( EXTRA_ON_ERROR ) );
            startActivityForResult( intent, 43443 );
        }
        else {
            setupAsNewAccount( );
            displayErrorIfPresentInIntent( );
        }

        return true;
    }


    private void setupAsNewAccount () {

        if(!GApplicationMode.isGlobal())
        {
            // Local mode opens a progress dialog and starts discovery; onServiceDiscoverySuccess
            // later stores the address and closes the dialog.
            progressOpen( R.string.discovering_service, R.string.please_wait );
            ServiceDiscoverer.discoverLocalService(this);
        }
        else {
            // Pan mode shifts the window so the focused field stays visible above the keyboard.
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );

            settings.set( "serviceAddress", GGlobalAddress.Get() );
            settings.save( this );
        }
    }


    private void setLayout () {

        // The layout must match the mode because getViewReferences looks up the same IDs in both
        // layouts and casts them per mode.
        if( GApplicationMode.isGlobal() ) {

            wrapNavigationDrawerAroundFunctionalityLayout
                    ( R.layout.security_authentication_global, R.menu.security_authentication );
        }
        else
            wrapNavigationDrawerAroundFunctionalityLayout
                    ( R.layout.security_authentication_local, R.menu.security_authentication );


        Toolbar toolbar = ( Toolbar ) findViewById( R.id.ToolbarWhite );
        setSupportActionBar( toolbar );

        ActionBar actionBar = getSupportActionBar( );
        if( actionBar != null ){
            actionBar.setDisplayShowTitleEnabled( false );
            actionBar.setIcon( R.drawable.ic_valrinia);
        }

    }

    private void populateViewUsername( CInstantAutoComplete completeTextView, UserProfiles userProfiles ) {

        // Fills the dropdown with the usernames from the profiles, using the view's own item
        // layout.
        CArrayAdapter<String> adapter = new CArrayAdapter<>(
                activity,
                completeTextView.getItemResource(),
                userProfiles.getUsernames() );

        adapter.setDropDownViewResource( R.layout.misc_spinner_dropdown_item );

        completeTextView.setAdapter( adapter );

    }

    private void setUsernameOnItemClickListener( CInstantAutoComplete completeTextView, final UserProfiles userProfiles ) {

        completeTextView.setOnItemClickListener( new AdapterView.OnItemClickListener( ) {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // The password is filled from the profile of the clicked username; the cast
                // assumes each row view is an AppCompatTextView.
                String selectedUsername = ( ( AppCompatTextView ) view ).getText( ).toString( );
                password.setText( userProfiles.getPasswordForUsername( selectedUsername ) );

            }
        } );

    }

    private void verifyInternetConnectionAndLogin (
            final String taxNumber,
            final String companyPassword,
            final String username,
            final String password ) {

        // The dialog is kept in PROGRESS so login can retitle it and CActivityStarter can receive
        // it, letting one dialog span the whole sign-in.
        PROGRESS = progressOpen( R.string.internet, R.string.testing_connection );

        CConnectionTester connectionTester = new CConnectionTester( new ICallbackJson( ) {
            @Override
            public void onComplete( Object response ) {

                // An empty response from the tester means no connection, so the user gets a
                // snackbar and the dialog closes.
                if(((String)response).isEmpty()) {
                    showSnackbar( R.string.no_internet_connection );
                    progressClose( );
                }
                else{
                    login(taxNumber, companyPassword, username, password);
                }
            }
        } );

        connectionTester.execute();

    }

    private void login( String taxNumber, String companyPassword, String username, String password ) {

        progressSetTitle(R.string.login);
        progressSetMessage(R.string.authentication);

        loginRequest = null;
        if( GApplicationMode.isGlobal() ) {
            // Global mode sends all four credentials; local mode sends only the username and
            // password.
            loginRequest = new SLoginGlobal( taxNumber, companyPassword, username, password );
        }
        else
        {
            loginRequest = new SLogin( username, password );
        }


        // The network call runs on its own thread. Server and unauthorized errors go back to the
        // UI thread to close the dialog and show the message.
        Thread loginThread = new Thread( new Runnable( ) {
            @Override
            public void run( ) {

                try {
                    ServiceCaller caller = new ServiceCaller( );
                    caller.login( loginRequest, AAuthentication.this );
                }
                catch( final ServerErrorException | UnauthorizedException e ) {
                    e.printStackTrace( );

                    activity.runOnUiThread( new Runnable( ) {
                        @Override
                        public void run( ) {
                            progressClose();
                            showToast( e.getMessage( ) );
                        }
                    } );
                }

            }
        } );
        loginThread.start( );

    }

    private void startTokenExpirationCounterService( AccessToken accessToken ){
        Intent counterServiceIntent = new Intent();
        counterServiceIntent.setClass( this, TokenExpirationCounterService.class );
        // The service gets the serialized token and login request, plus serviceIp and servicePort
        // from settings, which default to "" when unset.
        counterServiceIntent.putExtra( "accessToken", GSerialization.serialize( accessToken ) );
        counterServiceIntent.putExtra( "loginRequest", GSerialization.serialize( loginRequest ) );
        counterServiceIntent.putExtra( "serviceIp", settings.get( "serviceIp", "" ) );
        counterServiceIntent.putExtra( "servicePort", settings.get( "servicePort", "" ) );
        this.startService( counterServiceIntent );
    }

    private void proceedToNextActivity () {
        Intent booking = new Intent( activity, ABooking.class );
        // Marks the caller for the booking screen; CActivityStarter receives the open dialog along
        // with the intent.
        booking.putExtra( "previousActivity", "AAuthentication" );

        CActivityStarter activityStarter =
                new CActivityStarter( activity, booking, PROGRESS );

        activityStarter.execute();
    }

    private void displayErrorIfPresentInIntent(){
        final String error = getIntent().getStringExtra(EXTRA_ON_ERROR);
        // Null or empty errors are ignored; any other error appears as a long toast after a 3000
        // ms delay on the UI thread.
        if (error != null && !error.isEmpty()) {

            GMisc.executeDelayedOnUIThread(3000, new Callable()
            {
                @Override
                public Object call() throws Exception {
                    Toast.makeText( AAuthentication.this, error, Toast.LENGTH_LONG ).show( );
                    return null;
                }
            },this);

        }
    }


    /*
    HELPER METHODS
    ================================================================================================
    */

    private boolean isProductionGlobalFlavour() {
        // Only non-test builds in global mode run the startup version check.
        return ! GGlobals.IS_TEST_VERSION && GApplicationMode.isGlobal();
    }



    /*
    BINDING VIEWS
    ================================================================================================
    */

    private void getViewReferences() {
        // Shared IDs mean different fields per mode: AutoCompleteTextView_0 is the tax number in
        // global mode but the username in local mode. Fields of the other mode stay null, and the
        // code reaches them only under the matching mode check.
        if( GApplicationMode.isGlobal() ) {
            taxNumber = ( CInstantAutoComplete ) findViewById( R.id.Authentication_AutoCompleteTextView_0 );
            companyPassword = ( EditText ) findViewById( R.id.Authentication_EditText_0 );
            username = ( CInstantAutoComplete ) findViewById( R.id.Authentication_AutoCompleteTextView_1 );
            password = ( EditText ) findViewById( R.id.Authentication_EditText_2 );
            viewSavePasswords = ( CheckBox ) findViewById( R.id.Authentication_Checkbox_0 );

            btnAddrchange1 = (Button) findViewById(R.id.Authentication_ButtonAddrswitch1);
            btnAddrchange2 = (Button) findViewById(R.id.Authentication_ButtonAddrswitch2);

            parentOfTaxNumber = ( LinearLayout ) findViewById( R.id.Auth_TextView_0 );
            parentOfCompanyPassword = ( LinearLayout ) findViewById( R.id.Auth_EditText_0 );
            parentOfUsername = ( LinearLayout ) findViewById( R.id.Auth_TextView_1 );
            parentOfPassword = ( LinearLayout ) findViewById( R.id.Auth_EditText_2 );
        }
        else {
            localIPAddress = ( EditText ) findViewById( R.id.Authentication_EditText_IPADDR );
            username = ( CInstantAutoComplete ) findViewById( R.id.Authentication_AutoCompleteTextView_0 );
            password = ( EditText ) findViewById( R.id.Authentication_EditText_0 );

            parentOfUsername = ( LinearLayout ) findViewById( R.id.Auth_TextView_0 );
            parentOfPassword = ( LinearLayout ) findViewById( R.id.Auth_EditText_0 );
        }
    }

    private void setHeightOfElements(){
        // Waits for the first layout pass so the rows have layout params, then multiplies each
        // height by fontScale.
        parentOfUsername.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams layoutParams;
                if (GApplicationMode.isGlobal()) {
                    layoutParams = parentOfTaxNumber.getLayoutParams();
                    layoutParams.height *= fontScale;

                    layoutParams = parentOfCompanyPassword.getLayoutParams();
                    layoutParams.height *= fontScale;

                    layoutParams = parentOfUsername.getLayoutParams();
                    layoutParams.height *= fontScale;

                    layoutParams = parentOfPassword.getLayoutParams();
                    layoutParams.height *= fontScale;
                } else {
                    layoutParams = parentOfUsername.getLayoutParams();
                    layoutParams.height *= fontScale;

                    layoutParams = parentOfPassword.getLayoutParams();
                    layoutParams.height *= fontScale;
                }

                // The listener removes itself after the first pass; later layout passes would
                // otherwise compound the scaling.
                parentOfUsername.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    /* ----- SECRET FEATURE ---------------------------------------------------------------------- */
    int addridx = 0;
    /**
     * Wires the two hidden buttons to commitClick with indices 0 and 1 and starts an empty click
     * history.
     */
    void initSecretFeature()
    {
        clickHistory = new ArrayList<>( );

        btnAddrchange1.setOnClickListener( new View.OnClickListener( ){
            @Override
            public void onClick( View v )
            {
                onAddrChange1Click( );
            }
        } );

        btnAddrchange2.setOnClickListener( new View.OnClickListener( ){
            @Override
            public void onClick( View v )
            {
                onAddrChange2Click( );
            }
        } );
    }

    void onAddrChange1Click( )
    {
        commitClick( 0 );
    }

    void onAddrChange2Click( )
    {
        commitClick( 1 );
    }

    /**
     * Button indices clicked while locked. Once unlocked is set, clicks run executeFeature instead
     * of being recorded.
     */
    ArrayList< Integer > clickHistory;
    boolean unlocked = false;

    private void commitClick( int idx )
    {
        if( !unlocked ) {
            // The check runs before the current click is recorded, so after the eight clicks
            // 0,1,0,1,0,0,0,1, the next click of either button unlocks and is itself not recorded.
            if( desiredSequenceConfirmed( ) ) {
                unlocked = true;
                showToast( "UNLOCKED" );
                findViewById( R.id.linlayoutSecretetServerText ).setVisibility( View.VISIBLE );
            }
            else {
                clickHistory.add( idx );
            }
        }
        else {
            executeFeature( idx );
        }
    }

    private boolean desiredSequenceConfirmed( )
    {
        int[ ] required = { 0, 1, 0, 1, 0, 0, 0, 1 };

        // Must have at least required.length number of elements
        int n = required.length;
        // Compares only the last required.length entries, e.g. with 10 clicks start is 2 and
        // positions 2 to 9 are matched against required[0] to required[7].
        int start = clickHistory.size( ) - n;
        if( start < 0 ) return false;

        // Executes until it finds a mismatch
        for( int clickHistoryPos = start;
             clickHistoryPos < clickHistory.size( );
             clickHistoryPos++ ) {

            int currentRequired = required[ clickHistoryPos - start ];
            int currentValue = clickHistory.get( clickHistoryPos );

            if( currentRequired != currentValue )
                return false;
        }

        return true;
    }

    private void executeFeature( int idx )
    {
        if( idx == 0 ) {
            // Index 0 shows the current global address.
            showToastShort( "Global address is currently: " + GGlobalAddress.Get( ) );
        }
        else if( idx == 1 ) {
            // Index 1 steps through the address list in a loop: with three entries addridx picks
            // 0, 1, 2, 0. The address is stored and shown in the text field, and the next login
            // click or setup copies it into serviceAddress.
            String addr = GGlobals.GLOBAL_SERVICE_ADDRESS_POSSIBILITIES[
                            ( addridx++ ) % ( GGlobals.GLOBAL_SERVICE_ADDRESS_POSSIBILITIES.length ) ];
            GGlobalAddress.Set( addr );
            ( ( EditText ) findViewById( R.id.etSecretetServerText ) ).setText( addr );
        }
    }

}
