/*
 * Entry activity that routes the user at launch. onCreate sets up crash reporting and the Facebook
 * app id, and starts the storage-write permission check. It also clears all preferences when the
 * stored server address is empty or equals one particular literal, reapplies XML defaults and
 * configures DownloadManager. onStart copies the launching intent's data into uri, and onResume
 * then routes. Logged-in users go to HomeBrowser, through handleUrl when a link was given, and
 * this screen finishes. Logged-out links that carry a user parameter go to LoginScreen. The
 * welcome layout with login and register buttons appears only for logged-out users once the
 * permission result is known.
 */
package com.renravia.quantiamd.login;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.renravia.EventConstants.Constants;
import com.renravia.analytics.GTMController;
import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class WelcomeScreen extends Activity implements View.OnClickListener {

    private final static String LOGKEY = "QMD:WelcomeScreen";
    /**
     * Set in onStart from the intent data, null when there is none; onResume and the permission
     * result read it.
     */
    private Uri uri;
    /**
     * Menu item id for the preferences entry handled in onOptionsItemSelected.
     */
    private static final int EDIT_ID = Menu.FIRST+2;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission request.
     */
    private static final int REQUEST_ACCESS_FILE_WRITE = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        FacebookSdk.setApplicationId(getResources().getString(R.string.facebook_app_id));
        // Either calls moveToNextScreen right away (already granted, or API below 23) or defers to
        // onRequestPermissionsResult.
        checkFileWritePermission();

        // Clears every preference, not just the address; setDefaultValues with readAgain true then
        // refills values from R.xml.preferences.
        if (PreferenceManager.getDefaultSharedPreferences(WelcomeScreen.this).getString(getString(R.string.serverAddress),"").isEmpty() ||
                PreferenceManager.getDefaultSharedPreferences(WelcomeScreen.this).getString(getString(R.string.serverAddress),"")
                        .equalsIgnoreCase("mobile.server.example")){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.clear();
            prefEditor.apply();
        }
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        
        // Read after defaults are applied, so freshly cleared preferences yield the XML default
        // rather than the empty fallback.
        DownloadManager.setUploadServerAddress(PreferenceManager.getDefaultSharedPreferences(WelcomeScreen.this).getString(getString(R.string.uploadServerAddress), ""));
        DownloadManager.needed(this);
    }

    private void moveToNextScreen() {
        // Initialized before isLoggedIn is checked; logged-in users get no layout here because
        // onResume navigates away.
        ConnectionSettings.initialize(this);
        if(!ConnectionSettings.isLoggedIn()) {
            /* set the new layout */
            setContentView(R.layout.welcome);
            initComponents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from LoginScreen, so a user who has since
        // logged in leaves this screen.
        goToQuantia(uri);

    }

    private void goToQuantia(Uri uri) {

        // Logged in: finish afterwards so Back does not return to the welcome screen.
        if (ConnectionSettings.isLoggedIn()) {
            if(uri != null) {
                handleUrl(uri);
            }
            else {
                Intent intent = new Intent(WelcomeScreen.this, HomeBrowser.class);
                startActivity(intent);
            }
            finish();
        } else {
            // Logged out: only links with a user query parameter are forwarded, with the full uri;
            // other links are ignored and the welcome layout stays.
            if(uri != null) {
                String user = uri.getQueryParameter("user");
                if (user != null) {
                    Intent loginScreen = new Intent(this, LoginScreen.class);
                    loginScreen.setData(uri);
                    startActivity(loginScreen);
                }
            }
        }
    }

    private void initComponents() {
        Button loginScreenButton = (Button) findViewById(R.id.alreadyHaveAnAccountButton);
        Button registerButton = (Button) findViewById(R.id.registerButton);

        loginScreenButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the intent so its data is not read again.
        setIntent(null);

        Utilities.cleanupOnDestroy(this, R.id.RootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on each start so a link already handled is not replayed; handleUrl clears the
        // intent for that reason.
        uri = null;
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            uri = intent.getData();
        }
        Log.d(LOGKEY, "newlog1:"+uri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, EDIT_ID, 0, getString(R.string.preferences)).setIcon(android.R.drawable.ic_menu_manage).setAlphabeticShortcut('e');
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the preferences item is handled here; every other id goes to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case EDIT_ID:
                startActivity(new Intent(this, EditPreferences.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void handleUrl(Uri uri) {
        // The path keeps the encoded query, e.g. path /a with query x=1 becomes "/a?x=1".
        String path = uri.getEncodedPath();
        if (uri.getQuery()!=null && !uri.getQuery().equals("")) {
            path += ("?" + uri.getEncodedQuery());
        }
        String dataFileId = uri.getQueryParameter("df");
        String datafileUrl = uri.getQueryParameter("webUrl");
        // secure=true turns on all three flags, and each flag can also be turned on alone, but
        // none can be turned off. E.g. secure=false&requiresX=true gives timeout false, encryption
        // false, X true.
        boolean secure = "true".equals(uri.getQueryParameter("secure"));
        boolean requiresTimeout = secure;
        boolean requiresEncryption = secure;
        boolean requiresX = secure;
        if ("true".equals(uri.getQueryParameter("requiresTimeout"))) requiresTimeout=true;
        if ("true".equals(uri.getQueryParameter("requiresEncryption"))) requiresEncryption=true;
        if ("true".equals(uri.getQueryParameter("requiresX"))) requiresX=true;
        // A df link is rebuilt as a qmd: URI with every flag written out explicitly.
        if (dataFileId != null && !dataFileId.equals("")) {
            Intent intent = new Intent(this, HomeBrowser.class);
            // Kept only if URL encoding throws, in which case the flags and webUrl are dropped.
            String urlpath = "qmd:" + dataFileId;
            try {
                // runbefore is the current time plus 2000 ms, e.g. a current time of 1000000 gives
                // runbefore=1002000.
                urlpath = "qmd:/?df="+dataFileId+
                        (datafileUrl!=null?"&webUrl="+ URLEncoder.encode(datafileUrl, "UTF-8"):"")+
                        "&requiresTimeout="+Boolean.toString(requiresTimeout)+
                        "&requiresEncryption="+Boolean.toString(requiresEncryption)+
                        "&requiresX="+Boolean.toString(requiresX)+
                        "&secure="+Boolean.toString(secure)+
                        "&runbefore=" + (2000 + (new Date()).getTime());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            intent.setData(Uri.parse(urlpath));
            startActivity(intent);
            // Cleared so a later onStart finds no intent data and does not relaunch the link.
            setIntent(null);
        }
        else if (path != null && !path.equals("/")) {
            Intent intent = new Intent(this, HomeBrowser.class);
            // The separator depends on an existing query: "/a?x=1" gets "&runbefore=…" and "/a"
            // gets "?runbefore=…".
            if (path.indexOf('?')>0)
                path += ("&runbefore=" + (2000 + (new Date()).getTime()));
            else
                path += ("?runbefore=" + (2000 + (new Date()).getTime()));

            // ";ssl" is appended after the query, e.g. "/a?runbefore=1002000;ssl".
            if (requiresEncryption) {
                if (path.indexOf('?')>0)
                    path += ";ssl";
                else
                    path += "?;ssl";
            }
            Log.d(LOGKEY, "launching:"+path);
            intent.setData(Uri.parse(path));
            startActivity(intent);
            setIntent(null);
        }
        else {
            // No df and only the root path: HomeBrowser starts with no data.
            Log.d(LOGKEY, "launching blank");
            Intent intent = new Intent(this, HomeBrowser.class);
            startActivity(intent);
        }
    }

    private void showSettingsDialogue(){
        // The toast and the dialog both appear; OK opens the app's system settings and Cancel only
        // closes the dialog.
        Toast.makeText(WelcomeScreen.this, getString(R.string.enable_permission_from_settings), Toast.LENGTH_SHORT).show();
        AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeScreen.this);
        builder.setMessage(getResources().getString(R.string.permission_message));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Get access to settings
                Utilities.openApplicationSetting(WelcomeScreen.this);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    // Handler for all button presses on the welcome screen.
    public void onClick(View v) {
        switch (v.getId()) {

            // Register click
            case R.id.registerButton:
                GTMController.pushEvent("event", Constants.REGISTER_CLICK);
                // Register opens the server's registration page in a browser and finishes this
                // screen.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + DownloadManager.serverAddress()+ getString(R.string.registerUrl))));
                finish();
                break;

            // Login click
            case R.id.alreadyHaveAnAccountButton:
                // Login keeps this screen on the back stack, so onResume runs again when
                // LoginScreen returns.
                startActivity(new Intent(this, LoginScreen.class));
                break;
        }
    }

    private void checkFileWritePermission(){
        if (ContextCompat.checkSelfPermission(WelcomeScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The runtime request exists only from API 23 on; on older versions the flow continues
            // without the permission.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // No explanation needed; request the permission
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_ACCESS_FILE_WRITE);
            }else{
                moveToNextScreen();
            }
        } else {
            moveToNextScreen();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ACCESS_FILE_WRITE) {
            // Continues only with a non-empty result when no rationale is to be shown. A grant
            // shows the welcome layout or routes a logged-in user, and every other outcome shows
            // the settings dialog.
            if (grantResults.length > 0
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!ConnectionSettings.isLoggedIn()) {
                        setContentView(R.layout.welcome);
                        initComponents();
                    }else{
                        goToQuantia(uri);
                    }
                } else {
                    showSettingsDialogue();
                }
            }else {
                showSettingsDialogue();
            }
        } else {
            showSettingsDialogue();
        }
    }
}
