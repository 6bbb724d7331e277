/*
 * Manages companion apps through a TV platform's apps service and its app catalog content
 * provider: it opens, installs, updates or removes the package named in the extras, or returns the
 * catalog's package list. Tracked packages are stored as boolean keys in a private
 * SharedPreferences file, which syncPackage keeps in step with the device. Each service request
 * carries a copied ResultReceiver whose callback continues the chain, e.g. install, then record,
 * then start, then finish and exit the process. prefs, resultReceiver and pendingIntent are
 * static, and onCreate must set prefs before any helper reads the saved list.
 */
package com.melreria.androidtv.core.installer.swisscom;

import android.app.Activity;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.melreria.androidtv.R;

public class Installer extends Activity {

    /**
     * hasFreeSpace allows a new install while fewer than 4 tracked packages are installed, so at
     * most 4 stay installed before eviction starts.
     */
    private static final Integer maxInstalledApps = 4;
    /**
     * Assigned in onCreate; every helper that reads or writes the saved list dereferences it, so
     * none of them may run before onCreate.
     */
    private static SharedPreferences prefs;
    /**
     * Reassigned by startPackage and installPackage, so it holds only the most recent receiver.
     */
    public static ResultReceiver resultReceiver = null;
    /**
     * The install request last sent to the service; onBackPressed stops that service with it, and
     * finishWith clears it.
     */
    public static Intent pendingIntent = null;

    private String packageName = null;
    private String action = null;


    private void startPackage(final String packageName) {
        Log.d("melreria.log", "startPackage: " + packageName);

        final Installer outer = this;

        // A null Handler makes onReceiveResult run on whichever thread delivers the result rather
        // than on the main thread. Result code 0 counts as success, and on success the process
        // also exits.
        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d("melreria.log", "startPackage.onReceiveResult() called with: resultCode = [" + resultCode + "], resultData = [" + resultData + "]");
                outer.finishWith(resultCode == 0, true);
            }
        };

        Intent intent = new Intent("swisscom.android.tv.action.START_APP");
        intent.setClassName("com.swisscom.android.tv.library", "com.swisscom.android.tv.library.services.AppsApiService");
        intent.putExtra("swisscom.android.tv.extra.PACKAGE_NAME", packageName);
        // The intent carries a parcel-made copy of the receiver; see copyReceiver.
        intent.putExtra("swisscom.android.tv.extra.RESULT_RECEIVER", copyReceiver(resultReceiver));

        startService(intent);
    }

    private void showToast(String message) {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    private Boolean isInCatalog(String packageName) {
        ArrayList<String> packages = getCatalogPackages();
        return packages.contains(packageName);
    }

    /**
     * Reconciles one package between the saved list and the device: a saved key for a missing
     * package is dropped, an installed but unsaved package is recorded, and an installed package
     * absent from the catalog is uninstalled with the default receiver. For example, a saved
     * package the user removed by hand loses its key here.
     */
    private void syncPackage(String packageName) {
        Boolean isInstalled = isInstalled(packageName);
        Boolean isInCatalog = isInCatalog(packageName);

        Map keys = getSavedPackages();

        if (keys != null) {
            if (keys.get(packageName) != null) {
                // If it is not installed, then we remove it from the saved list
                if (isInstalled == false) {
                    Log.i("melreria.log", "Removing: Package is not installed but in saved list: " + packageName);
                    removeSavedPackage(packageName);
                }
            } else {
                // If it is installed, but was not in the saved list
                if (isInstalled == true) {
                    Log.i("melreria.log", "Package is installed, but was not in the saved list: " + packageName);
                    savePackage(packageName);
                }
            }
        }

        // If it is installed, but not in the catalog, we remove it from the device
        if (isInstalled == true && isInCatalog == false) {
            Log.i("melreria.log", "Removing: Package is installed but not in catalog list: " + packageName);
            removePackage(packageName, null);
        }
    }

    private void exitApp() {
        Log.i("melreria.log", "Finish and exitApp");
        System.exit(0);
    }


    /**
     * Queries the catalog and returns the name, version and size strings of the first row whose
     * package_name matches; with no match, a null cursor or an error while reading, it returns an
     * empty map rather than null.
     */
    private HashMap getCatalogEntry(String packageName) {
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.swisscom.android.tv.apps/apps/byExternalCatalogProvider/melreria"), null, null, null, null);
        HashMap packages = new HashMap<>();

        try {
            if (cursor.moveToFirst()) {
                do {

                    String catalogPackage = cursor.getString(cursor.getColumnIndex("package_name"));

                    if (catalogPackage.equals(packageName)) {
                        final int versionColumn = cursor.getColumnIndex("version");
                        final int installationSizeColumn = cursor.getColumnIndex("installation_size");

                        String str_version = cursor.getString(versionColumn);
                        String str_size = cursor.getString(installationSizeColumn);

                        packages.put("name", catalogPackage);
                        packages.put("version", str_version);
                        packages.put("size", str_size);
                        return packages;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("melreria.log", "Failed to list apps", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return packages;
    }

    // retrieve all companion apps available in the Swisscom AppCatalog
    private ArrayList<String> getCatalogPackages() {
        // Each row's package_name is collected; version and size are read only for the log line. A
        // failed read or a null cursor yields an empty list, and isInCatalog then reports false
        // for every package.
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.swisscom.android.tv.apps/apps/byExternalCatalogProvider/melreria"), null, null, null, null);
        ArrayList<String> packages = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {

                    final int packageNameColumn = cursor.getColumnIndex("package_name");
                    final int versionColumn = cursor.getColumnIndex("version");
                    final int installationSizeColumn = cursor.getColumnIndex("installation_size");

                    final String catalogPackage = cursor.getString(packageNameColumn);
                    final String catalogVersion = cursor.getString(versionColumn);
                    final String catalogSize = cursor.getString(installationSizeColumn);

                    Log.d("melreria.log","Found application [" + catalogPackage + "] [" + catalogVersion + "] [" + catalogSize + "]");

                    packages.add(catalogPackage);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("melreria.log", "Failed to list apps", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return packages;
    }

    // Return all saved packagenames
    private Map getSavedPackages() {
        return prefs.getAll();
    }

    private String getLastSavedPackage() {
        Set keys = getSavedPackages().keySet();
        // Picks the key at the last position of the key set's iteration order, or "" when nothing
        // is saved; openOrInstall checks for "" before removing anything.
        return keys.size() > 0 ? keys.toArray()[keys.size() - 1].toString() : "";
    }

    private String getInstalledVersion(String name) {
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(name, 0);
            // Gives a string such as "2.1-21" from versionName and versionCode, which
            // hasNewVersion compares with the catalog's version text; returns null when the
            // package is missing.
            return info.versionName + "-" + info.versionCode;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts saved keys whose package is still installed; each stale key is passed to syncPackage,
     * which drops it from prefs so it is not seen again.
     */
    private boolean hasFreeSpace() {
        Set keys = getSavedPackages().keySet();
        Integer realKeys = 0;
        for (Object key : keys) {
            if (isInstalled((String) key)) {
                realKeys++;
            } else {
                Log.i("melreria.log", "Saved, but not installed: " + key);
                syncPackage((String) key);
            }
        }
        Log.i("melreria.log", "KEYS: " + keys + " | Installed: " + realKeys);
        // 3 installed gives true and 4 gives false.
        return realKeys < maxInstalledApps ? true : false;
    }

    private void installPackage(final String name) {
        Log.d("melreria.log", "Install Package: " + name);
        final Installer outer = this;
        // On code 0 the package is recorded and then started, and the start callback finishes the
        // activity; any other code cancels.
        resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d("melreria.log", "install.onReceiveResult() called with: resultCode = [" + resultCode + "], resultData = [" + resultData + "]");
                if (resultCode == 0) {
                    outer.savePackage(name);
                    outer.startPackage(name);
                } else {
                    outer.finishWith(false, false);
                }
            }
        };
        Intent intent = new Intent("swisscom.android.tv.action.INSTALL_APP");
        intent.setClassName("com.swisscom.android.tv.library", "com.swisscom.android.tv.library.services.AppsApiService");
        intent.putExtra("swisscom.android.tv.extra.PACKAGE_NAME", name);
        intent.putExtra("swisscom.android.tv.extra.RESULT_RECEIVER", copyReceiver(resultReceiver));
        startService(intent);
        // Kept so the back button can stop the service while the install is running.
        pendingIntent = intent;
    }

    private Boolean isInstalled(String name) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the catalog's package names under "whitelist" as an ArrayList<String> with
     * RESULT_OK; an unreadable catalog gives an empty list.
     */
    private void returnWhitelist() {
        ArrayList<String> packages = getCatalogPackages();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("whitelist", packages);
        setResult(Activity.RESULT_OK, returnIntent);
        super.finish();
    }

    /**
     * Chooses among start, install, update and eviction. If the package is installed and its
     * version equals the catalog's, it is started. If it is not installed and there is room, it is
     * installed; hasNewVersion is false for a missing package because its installed version is
     * null. If it is installed but the catalog version differs, it is uninstalled and
     * finishReceiver installs it again. If it is not installed and 4 tracked packages are
     * installed, the last saved key is uninstalled and then the package is installed. A package
     * not in the catalog gives a toast and RESULT_CANCELED.
     */
    private void openOrInstall(String packageName) {
        if (isInCatalog(packageName) == true) {

            // If the catalog has a different version than the installed one, the installed
            // package is removed and installed again

            Boolean hasNewVersion = hasNewVersion(packageName);
            Boolean spaceAvailable = hasFreeSpace();
            Boolean isInstalled = isInstalled(packageName);

            Log.d("melreria.log", "openOrInstall -  HasNewVersion: " + hasNewVersion + " Space: " + spaceAvailable);

            // Package is up-to-date and installed, so we start it
            if (isInstalled && !hasNewVersion) {
                Log.d("melreria.log", "Is installed, lets open it");
                startPackage(packageName);
                return;
            }

            // Package is not installed and has place, so we install it.
            // Note, if it is a new version, we dont get here
            if(!hasNewVersion && spaceAvailable){
                installPackage(packageName);
                return;
            }


            Log.d("melreria.log", "Out Of Space or update available");
            final Installer outer = this;
            // Whichever uninstall it follows, it installs the package held in the field
            // packageName, the one requested rather than the one removed, and ignores the
            // uninstall's result code.
            ResultReceiver finishReceiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    outer.installPackage(outer.packageName);
                }
            };

            // If new version, we just remove the old one. It will be re-installed after this was done
            if (hasNewVersion) {
                removePackage(packageName, finishReceiver);
                return;
            }

            // If there is space, there is nothing to remove
            if (spaceAvailable) {
                return;
            }

            String lastInstalled = this.getLastSavedPackage();
            Log.d("melreria.log", "Out Of Space for Installation. Removing: " + lastInstalled);

            // We have space issues, so let's remove the last saved package
            // to make space for this one
            if (!lastInstalled.isEmpty()) {
                removePackage(lastInstalled, finishReceiver);
                return;
            }

            // Space issues and we don't have any old package to remove
            // Then, let's just show that we are not able to install
            showToast("Not enough space to install");
            finishWith(false, false);
            return;
        }
        showToast("Error: This game does not seem to be available anymore");
        finishWith(false, false);
    }

    /**
     * True only when both versions are known and differ, e.g. installed "1.0-10" against catalog
     * "1.1-11"; an empty catalog entry or a missing package gives false.
     */
    private boolean hasNewVersion(String packageName) {
        String installedVersion = getInstalledVersion(packageName);
        HashMap catalogPackage = this.getCatalogEntry(packageName);
        boolean hasNewVersion = false;

        if (catalogPackage == null) return false;
        if (installedVersion == null) return false;

        try {
            Object catalogEntryVersion = catalogPackage.get("version");
            if (catalogEntryVersion != null) {
                Log.i("melreria.log", "VERSION: " + installedVersion + " CATALOG: " + catalogEntryVersion);
                // if not equal, a new version is available
                hasNewVersion = !catalogEntryVersion.equals(installedVersion);
            }
        } catch (Exception e) {
            Log.e("melreria.log", "VERSION.Error: " + e.getMessage());
        }
        return hasNewVersion;
    }

    /**
     * Writing the receiver to a Parcel and reading it back yields a plain ResultReceiver whose
     * send calls reach the original's onReceiveResult through its binder, so the intent extra
     * carries no anonymous subclass. The parcel is recycled once the copy has been read.
     */
    public static ResultReceiver copyReceiver(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver resultReceiverCopy = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return resultReceiverCopy;
    }

    /**
     * commit writes to disk before returning, unlike apply.
     */
    private void removeSavedPackage(final String packageName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(packageName);
        editor.commit();
    }

    /**
     * With a null receiver a default one is used. It drops the saved key held in the field
     * packageName, not the one in this parameter, and finishes the activity only when the action
     * is "remove"; for "open" the flow goes on without finishing.
     */
    private void removePackage(final String packageName, ResultReceiver receiver) {
        Log.i("melreria.log", "Removing package: " + packageName);
        if (receiver == null) {
            final Installer outer = this;
            receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    Log.d("melreria.log", "removePackage.onReceiveResult() called with: resultCode = [" + resultCode + "], resultData = [" + resultData + "]");
                    outer.removeSavedPackage(outer.packageName);
                    if (outer.action.equals("remove")) {
                        outer.finishWith(resultCode == 0, false);
                    }
                }
            };
        }

        Intent intent = new Intent("swisscom.android.tv.action.UNINSTALL_APP");
        intent.setClassName("com.swisscom.android.tv.library", "com.swisscom.android.tv.library.services.AppsApiService");
        intent.putExtra("swisscom.android.tv.extra.PACKAGE_NAME", packageName);
        intent.putExtra("swisscom.android.tv.extra.RESULT_RECEIVER", copyReceiver(receiver));
        startService(intent);
    }

    /**
     * Records the package only if it is installed when this is called, so a failed install leaves
     * no key.
     */
    private void savePackage(String packageName) {
        if (isInstalled(packageName)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(packageName, true);
            editor.commit();
        }
    }

    // ##### BASE ACTIVITY ##### //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installing_swisscom);

        prefs = getApplicationContext().getSharedPreferences("melreria__swisscom_pref", Context.MODE_PRIVATE);

        // Defaults are action "open" and an empty package name, also when there are no extras.
        if (getIntent().getExtras() == null) {
            getIntent().putExtras(new Bundle());
        }
        action = getIntent().getExtras().getString("action", "open");
        packageName = getIntent().getExtras().getString("packageName", "");
        Boolean requestWhitelist = getIntent().getExtras().getBoolean("requestWhitelist", false);

        // A non-empty package name takes precedence over requestWhitelist; with a package, only
        // the actions "open" and "remove" send a request.
        if (!packageName.isEmpty()) {
            if (action.equals("open")) {
                openOrInstall(packageName);
            }
            if (action.equals("remove")) {
                removePackage(packageName, null);
            }
        } else if (requestWhitelist) {
            returnWhitelist();
        } else {
            finishWith(false, false);
        }
    }

    /**
     * Always clears pendingIntent and finishes with RESULT_OK or RESULT_CANCELED; exit only takes
     * effect on success, where System.exit ends the whole process right after finish.
     */
    public void finishWith(Boolean success, Boolean exit) {
        Log.d("melreria.log", "Swisscom.Finish: " + success.toString());
        Installer.pendingIntent = null;
        if (success) {
            setResult(RESULT_OK);
            super.finish();
            if (exit) exitApp();
        } else {
            setResult(RESULT_CANCELED);
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        showToast("Installation cancelled");
        Log.i("melreria.log", "Back-Button used");
        // Only an install started by installPackage is stopped here; start and uninstall requests
        // are not tracked.
        if(Installer.pendingIntent != null){
            boolean stopping = stopService(Installer.pendingIntent);
            Log.i("melreria.log", "Stopping Service: " + stopping);
        }

        finishWith(false,false);
    }
}
