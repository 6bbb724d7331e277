/*
 * Opens, installs, updates or removes a game package by sending action intents to the service
 * SWISSCOM_CLASS_NAME in another package, and also answers requests for the catalog whitelist.
 * onCreate picks the flow from the "action", "packageName" and "requestWhitelist" extras. Each
 * service call carries a ResultReceiver, and its callback starts the next step: remove, then
 * install, then start, then finish. Installed games are tracked as keys in the static sharedPref.
 * That set is counted against MAX_GAMES_INSTALL_LIMIT and also supplies the package to remove when
 * space runs out. sharedPref is assigned in onCreate and must be set before any helper that reads
 * or writes it.
 */
package installer.swisscom;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.melreria.androidtv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Installer extends Activity {

    public static final String PREFS_NAME = "melreria__swisscom_pref";

    /**
     * Static, and reassigned by every onCreate. Keys are package names; only the keys are read,
     * and the stored true values are not.
     */
    private static SharedPreferences sharedPref;
    private static final Integer MAX_GAMES_INSTALL_LIMIT = 4;

    private static final String SWISSCOM_CLASS_NAME = "com.swisscom.android.tv.library.services.AppsApiService";
    public static final String SWISSCOM_INSTALLATION_PACKAGE_NAME = "com.swisscom.android.tv.library";

    private static final String PARAM_RESULT_RECEIVER = "swisscom.android.tv.extra.RESULT_RECEIVER";
    private static final String PARAM_PACKAGE_NAME = "swisscom.android.tv.extra.PACKAGE_NAME";

    public static final String TAG = "melreria.swisscom";

    /**
     * Holds the receiver of the latest start or install call. Each call replaces it, so only the
     * newest flow is referenced here.
     */
    public static ResultReceiver rr = null;
    /**
     * Set only by installPackage, so the back button stops the service only while an install is
     * pending. finish clears it.
     */
    public static Intent current_service_intent = null;
    private String packageName = null;
    private String requestedAction = null;

    /**
     * Writes the receiver to a Parcel and reads it back, which yields a plain ResultReceiver that
     * forwards to the original's binder. The intent then carries no anonymous subclass, and the
     * other process can unmarshal the intent while replies still reach the callbacks here.
     */
    public static ResultReceiver receiverForSending(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installing_swisscom);
        Context context = getApplicationContext();
        sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // The action defaults to "open" and the package name to "", so a bare intent goes to the
        // whitelist or cancel branches below.
        requestedAction = extras.getString("action", "open");
        packageName = extras.getString("packageName", "");
        Boolean requestWhitelist = extras.getBoolean("requestWhitelist", false);

        if (!packageName.isEmpty()) {

            if (requestedAction.equals("open")) {
                openOrInstall(packageName);
            } else if (requestedAction.equals("remove")) {
                // A package can be removed only when it is a saved key or is whitelisted.
                // Otherwise the caller gets RESULT_CANCELED without any service call.
                if (canRemovePackage(packageName)) {
                    removePackage(packageName, null);
                } else {
                    finish(false, false);
                }
            } else {
                finish(false, false);
            }

        } else if (requestWhitelist) {
            onRequestWhitelist();
        } else {
            finish(false, false);
        }
    }

    /**
     * Cleanly exit application
     */
    private void exitApp() {
        Log.i("melreria.log", "Finish and exitApp");
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        Toast("Installation cancelled");
        Log.i(TAG, "Back-Button used");
        // After this the service's receiver may still call back, but the activity is already
        // finishing with RESULT_CANCELED.
        if (current_service_intent != null) {
            Log.i(TAG, "Stopping Service: " + stopService(current_service_intent));
        }
        finish(false, false);
    }

    private void openOrInstall(final String packageName) {

        // A package missing from the catalog whitelist is never started or installed, even if it
        // is already on the device.
        if (!canStartGame(packageName)) {
            Toast("Error: This game does not seem to be available anymore");
            finish(false, false);
            return;
        }

        // hasEnoughSpace also drops saved keys whose packages are gone, so the count reflects only
        // games still installed.
        Boolean hasNewVersion = packageHasNewerVersion(packageName);
        Boolean hasNoSpace = !hasEnoughSpace();
        Boolean isInstalled = isPackageInstalled(packageName);
        Log.d(TAG, "openOrInstall -  HasNewVersion: " + hasNewVersion + " Space: " + !hasNoSpace);

        // Branches in order: installed and current, so start it; outdated or too many games, so
        // remove one and then install; otherwise install directly. For example, a package that
        // isn't installed, with 4 saved games installed, goes to the second branch and removes the
        // last saved key first.
        if (isInstalled && !hasNewVersion) {
            Log.d(TAG, "Is installed, lets open it");
            startPackage(packageName);

        } else if (hasNewVersion || hasNoSpace) {

            Log.d(TAG, "Out Of Space or update available");
            final Installer ctx = this;

            // Installs the requested game once the old package has been removed
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The removal's resultCode is ignored, and the package installed is always the
                    // requested one held in the field, never the package that was removed.
                    ctx.installPackage(ctx.packageName);
                }
            };

            if (hasNewVersion) {
                this.setActionText("Installing update ...");
                removePackage(packageName, receiver);
            } else if (hasNoSpace) {
                // When the saved set is empty the lookup returns "", and openOrInstall cancels
                // instead of removing anything.
                String lastGameId = getLastUsedPackageId();
                Log.d(TAG, "Out Of Space for Installation. Removing: " + lastGameId);
                if (!lastGameId.isEmpty()) {
                    removePackage(lastGameId, receiver);
                } else {
                    Toast("Not enough space to install");
                    finish(false, false);
                }
            }

        } else {

            this.setActionText("Installing game ...");
            installPackage(packageName);

        }

    }

    private void startPackage(final String packageName) {
        Log.d(TAG, "startPackage: " + packageName);
        final Installer ctx = this;
        // A start result code of 0 counts as success, and finish then exits the process because
        // startedApp is true. Any other code gives RESULT_CANCELED.
        rr = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d(TAG, "startPackage.onReceiveResult() called with: resultCode = [" + resultCode + "], resultData = [" + resultData + "]");
                ctx.finish(resultCode == 0, true);
        }};

        Intent appStartIntent = new Intent("swisscom.android.tv.action.START_APP");
        appStartIntent.setClassName(SWISSCOM_INSTALLATION_PACKAGE_NAME, SWISSCOM_CLASS_NAME);
        appStartIntent.putExtra(PARAM_PACKAGE_NAME, packageName);
        appStartIntent.putExtra(PARAM_RESULT_RECEIVER, receiverForSending(rr));
        this.startService(appStartIntent);
    }

    /**
     * A successful install (code 0) saves the package and chains into startPackage, so one "open"
     * request can run install and start in sequence. A failed install cancels.
     */
    private void installPackage(final String game_id) {
        Log.d(TAG, "Install Package: " + game_id);
        final Installer ctx = this;
        rr = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d(TAG, "install.onReceiveResult() called with: resultCode = [" + resultCode + "], resultData = [" + resultData + "]");
                if (resultCode == 0) {
                    ctx.saveInstalledPackage(game_id);
                    ctx.startPackage(game_id);
                }else{
                    ctx.finish(false, false);
                }
            }
        };
        Intent intent = new Intent("swisscom.android.tv.action.INSTALL_APP");
        intent.setClassName(SWISSCOM_INSTALLATION_PACKAGE_NAME, SWISSCOM_CLASS_NAME);
        intent.putExtra(PARAM_PACKAGE_NAME, game_id);
        intent.putExtra(PARAM_RESULT_RECEIVER, receiverForSending(rr));
        // issue command
        startService(intent);
        // Recorded after startService so onBackPressed can stop this install with the same intent.
        current_service_intent = intent;
    }

    private void removePackage(final String packageName, ResultReceiver receiver) {
        Log.i(TAG, "Removing package: " + packageName);
        // Without a caller receiver, the default one clears the prefs entry for the requested
        // packageName field, not for the argument. It finishes only in the "remove" flow, so a
        // cleanup removal from clearPackage doesn't end an "open" flow.
        if (receiver == null) {
            final Installer ctx = this;
            receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    Log.d(TAG, "removePackage.onReceiveResult() called with: resultCode = [" + resultCode + "], resultData = [" + resultData + "]");
                    ctx.removeInstalledPackage(ctx.packageName);
                    if( ctx.requestedAction.equals("remove") ) {
                        ctx.finish(resultCode == 0, false);
                    }
                }
            };
        }
        Intent intent = new Intent("swisscom.android.tv.action.UNINSTALL_APP");
        intent.setClassName(SWISSCOM_INSTALLATION_PACKAGE_NAME, SWISSCOM_CLASS_NAME);
        intent.putExtra(PARAM_PACKAGE_NAME, packageName);
        intent.putExtra(PARAM_RESULT_RECEIVER, receiverForSending(receiver));
        startService(intent);
    }

    /**
     * The result is set and the activity finished before System.exit, so exitApp runs last and
     * only after a successful start.
     */
    public void finish(Boolean success, Boolean startedApp) {
        Log.d(TAG, "Swisscom.Finish: " + success.toString());
        current_service_intent = null;
        if( success ) {
            setResult(RESULT_OK);
            super.finish();
            if( startedApp ) {
                exitApp();
            }
        }else{
            setResult(RESULT_CANCELED);
            super.finish();
        }
    }

    /**
     * Needs the installing_swisscom layout set in onCreate; otherwise findViewById finds no
     * textView.
     */
    private void setActionText(String text) {
        ((TextView) findViewById(R.id.textView)).setText(text);
    }

    /**
     * Each call runs a fresh content provider query, so openOrInstall and canRemovePackage always
     * see the current catalog.
     */
    private Boolean canStartGame(String packageName) {
        return this.getGamesWhitelist().contains(packageName);
    }

    private Boolean canRemovePackage(String packageName) {
        return this.getInstalledPackages().containsKey(packageName) || canStartGame(packageName);
    }

    /**
     * Puts the whitelist into the "whitelist" extra of the result and calls super.finish directly,
     * skipping this class's finish and its logging.
     */
    private void onRequestWhitelist() {
        ArrayList<String> gamesWhitelist = this.getGamesWhitelist();
        Intent result = new Intent();
        result.putExtra("whitelist", gamesWhitelist);
        setResult(RESULT_OK, result);
        super.finish();
    }

    private ArrayList<String> getGamesWhitelist() {
        String authority = "content://com.swisscom.android.tv.apps/apps/byExternalCatalogProvider/melreria";
        ContentResolver contentResolver = getContentResolver();
        // If the query returns null, moveToFirst throws a NullPointerException that the catch
        // logs, and an empty whitelist is returned.
        Cursor cursor = contentResolver.query(Uri.parse(authority), null, null, null, null);
        ArrayList<String> apps = new ArrayList<String>();
        try {
            // Errors while reading rows are logged, and the list keeps the rows read so far.
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("package_name"));
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    String installationSize = cursor.getString(cursor.getColumnIndex("installation_size"));
                    Log.d(TAG, "Found application [" + name + "] [" + version + "] [" + installationSize + "]");
                    // Only package_name is kept. Version and installation_size are only logged
                    // here and are read again in getCatalogPackageInfo.
                    apps.add(name);
                } while (cursor.moveToNext());
            }
        } catch (Exception ioe) {
            Log.e(TAG, "Failed to list apps", ioe);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return apps;
    }

    /**
     * Flag 0 asks for no extra package details; only the presence check matters, via
     * NameNotFoundException.
     */
    private Boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Aligns the prefs set with the device for one package. A saved key that is no longer
     * installed is dropped, and an installed package that wasn't saved is added. An installed
     * package that is missing from the catalog is uninstalled.
     */
    private void clearPackage(String packageName){
        Boolean installed = isPackageInstalled(packageName);
        Boolean whitelisted = canStartGame(packageName);
        // Clear List if app is not longer installed
        Map installedPackages = getInstalledPackages();
        if( installedPackages != null ){
            if( installedPackages.get(packageName) != null ) {
                if( !installed ) {
                    Log.i(TAG, "Removing: Package is not installed but in saved list: " + packageName);
                    removeInstalledPackage(packageName);
                }
            // apparently the package is installed, but was not previously saved in our list
            }else if( installed ) {
                Log.i(TAG, "Package is installed, but was not in the saved list: " + packageName );
                saveInstalledPackage(packageName);
            }
        }
        if( installed && !whitelisted ){
            Log.i(TAG, "Removing: Package is installed but not in catalog list: "+packageName);
            removePackage(packageName, null);
        }
    }

    private String getPackageVersion(String packageName) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Builds a comparable string from versionName and versionCode, e.g. "1.2" and 12 give
            // "1.2-12". Returns null when the package isn't installed.
            return packageInfo.versionName +"-"+ packageInfo.versionCode;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only an installed package can report an update, because installedVersion must be non-null.
     * Any difference between the strings counts as an update. For example, catalog "1.3-13"
     * against installed "1.2-12" gives true, and equal strings give false.
     */
    private Boolean packageHasNewerVersion(String packageName) {
        Boolean updateAvailable = false;
        String installedVersion = getPackageVersion(packageName);
        HashMap catalogInfo = this.getCatalogPackageInfo(packageName);
        if( catalogInfo != null && installedVersion != null ) {
            try {
                Object catalogVersion = catalogInfo.get("version");
                if( catalogVersion != null ) {
                    Log.i(TAG, "VERSION: "+installedVersion+" CATALOG: "+ catalogVersion);
                    updateAvailable = !catalogVersion.equals(installedVersion);
                }
            }catch(Exception e) {
                Log.e(TAG, "VERSION.Error: "+e.getMessage());
            }
        }
        return updateAvailable;
    }

    /**
     * Returns an empty map, never null, when no catalog row matches, so callers see a null
     * "version" and report no update.
     */
    private HashMap getCatalogPackageInfo(String packageName) {
        String authority = "content://com.swisscom.android.tv.apps/apps/byExternalCatalogProvider/melreria";
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(Uri.parse(authority), null, null, null, null);
        ArrayList<String> apps= new ArrayList<String>();
        HashMap config = new HashMap();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("package_name"));

                    // Stops at the first row whose package_name matches; later duplicate rows are
                    // not read.
                    if( name.equals(packageName) ) {

                        String version = cursor.getString(cursor.getColumnIndex("version"));
                        String size = cursor.getString(cursor.getColumnIndex("installation_size"));

                        config.put("name", name);
                        config.put("version", version);
                        config.put("size", size);
                        break;
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception ioe) {
            Log.e(TAG, "Failed to list apps", ioe);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return config;
    }

    private Boolean hasEnoughSpace() {
        Set listOfKeys = this.getInstalledPackages().keySet();
        Integer nrInstalled = 0;
        // Keys whose packages are gone are passed to clearPackage, which removes them from prefs,
        // so a later check no longer counts them.
        for( Iterator it = listOfKeys.iterator(); it.hasNext(); ) {
            String packageName = (String) it.next();
            if ( this.isPackageInstalled(packageName) ) {
                nrInstalled++;
            }else{
                Log.i(TAG, "Saved, but not installed: "+packageName);
                this.clearPackage(packageName);
            }
        }
        Log.i(TAG, "KEYS: "+listOfKeys.toString() + " | Installed: "+nrInstalled);
        // Passes while fewer than MAX_GAMES_INSTALL_LIMIT saved games are installed. With 3 installed
        // it returns true, and with 4 it returns false.
        return nrInstalled < MAX_GAMES_INSTALL_LIMIT;
    }

    /**
     * Shows the message with Toast.LENGTH_LONG using the application context, so it doesn't depend
     * on this activity staying alive.
     */
    private void Toast(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Records a package only if PackageManager reports it installed, so a failed install never
     * becomes a saved key. commit writes synchronously.
     */
    private void saveInstalledPackage(String gameId) {
        if( isPackageInstalled(gameId) ) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(gameId, true);
            editor.commit();
        }
    }

    private void removeInstalledPackage(String gameId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(gameId);
        editor.commit();
    }

    /**
     * Returns all stored entries; callers use only the key set of package names.
     */
    private Map getInstalledPackages() {
        Map all = sharedPref.getAll();
        return all;
    }

    private String getLastUsedPackageId() {
        Object[] availablePackages = this.getInstalledPackages().keySet().toArray();
        if( availablePackages.length > 0 ) {
            // The package chosen for removal is whichever key comes last in the map's iteration
            // order, not one chosen by any usage record.
            return availablePackages[availablePackages.length - 1].toString();
        }
        return "";
    }

}
