/*
 * Opens an app if it is installed, otherwise sends the user to the app store page for it, and
 * reports RESULT_OK or RESULT_CANCELED to the caller. The package name comes from the
 * "packageName" extra; missing extras, a null name or an empty name end with RESULT_CANCELED.
 * After the store activity returns, success is decided by whether the package is now installed,
 * not by the store's own result code.
 */
package com.melreria.androidtv.core.installer.amazon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class Installer extends Activity {

    private String packageName = null;

    private void finishInstaller(Boolean success) {
        Log.i("melreria.log","AmazonInstaller::finishInstaller");
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean isPackageInstalled(String name) {
        PackageManager packageManager = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is turned into false.
            packageManager.getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void handlePackage(String packageName) {
        boolean isInstalled = isPackageInstalled(packageName);
        // An opened app gives RESULT_OK at once. The store's outcome is reported in
        // onActivityResult, once the user comes back from it.
        if (isInstalled) {
           finishInstaller(openApp(packageName));
        } else {
           openStore(packageName);
        }
    }

    /**
     * Returns true only when a launch intent exists and startActivity did not throw; an installed
     * package without a launcher entry gives false.
     */
    private boolean openApp(String packageName) {

        PackageManager packageManager = getPackageManager();
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("melreria.log", "Can not open app :: " + packageName);
        return  false;
    }

    private void openStore(String packageName) {
        String url = "amzn://apps/android?p=" + packageName;
        try {
            // Request code 100 is matched in onActivityResult; if no app handles the store scheme,
            // the web page is opened with the same code.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 100);
        } catch (android.content.ActivityNotFoundException anfe) {
            // If Amazon appstore is not installed
            url = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName + "&showAll=1";
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 100);
            Log.e("melreria.log", "Cant not open amazon market place");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // The resultCode is ignored: e.g. a user who backs out of the store without installing
            // gets RESULT_CANCELED because the package is still missing.
            finishInstaller(isPackageInstalled(packageName));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            packageName = getIntent().getExtras().getString("packageName");
            if (!packageName.isEmpty()) {
                handlePackage(packageName);
            } else {
                finishInstaller(false);
            }
        } catch (Exception e) {
            finishInstaller(false);
        }
    }
}
