/*
 * Activity that, given a package name in its launching intent, opens that app if it is installed
 * or else sends the user to a store page for it, then finishes with RESULT_OK or RESULT_CANCELED.
 * onCreate stores the "packageName" extra in targetPackage and hands it to launchOrInstall, which
 * branches on isPackageInstalled. An installed app is launched and the activity finishes at once,
 * with OK only if the launch started. Otherwise openStore starts the store for result with request
 * code 100, and onActivityResult checks installation again when the user returns.
 */
package com.melreria.androidtv.core.installer.useestore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class Installer extends Activity {

    /**
     * Package names of two store apps; only aptoideStorePackage is read, in getStoreScheme, to
     * pick which store URI to build.
     */
    public static String melonStorePackage = "id.co.melon.useetvappsstore";
    public static String aptoideStorePackage = "cm.aptoidetv.pt.useeapps";

    private String targetPackage = null;

    private String getStoreScheme(String packageName) {
        String scheme = "useestore://detail?id=" + packageName;
        if (isPackageInstalled(Installer.aptoideStorePackage)) {
            scheme = "market://cm.aptoidetv.pt.useeapps/appview?package=" + packageName;
        }
        Log.i("gameportal.log", "UseeInstaller::getStoreScheme::" + scheme);
        return scheme;
    }

    /**
     * getPackageInfo with flags 0 only asks whether the package exists; NameNotFoundException is
     * the not-installed answer.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean isInstalled;
        try {
            packageManager.getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException exception) {
            isInstalled = false;
        }
        return isInstalled;
    }

    private void launchOrInstall(String packageName) {
        boolean isInstalled = isPackageInstalled(packageName);
        // An installed app ends with whether it could be launched. The store's outcome is reported
        // in onActivityResult, once the user comes back from it.
        if (isInstalled) {
            finishWithResult(launchApp(packageName));
        } else {
            openStore(packageName);
        }
    }

    /**
     * Returns true only if the package has a launch intent and startActivity did not throw, so an
     * installed app without a launcher entry yields false and RESULT_CANCELED.
     */
    private boolean launchApp(String packageName) {
        PackageManager pkgManager = getPackageManager();
        try {
            Intent packageIntent = pkgManager.getLaunchIntentForPackage(packageName);
            if (packageIntent != null) {
                packageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(packageIntent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openStore(String packageName) {
        try {
            String scheme = getStoreScheme(packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            // Request code 100 must match the check in onActivityResult, otherwise the activity
            // would stay open after the store returns.
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            // No store app handles the scheme, fall back to the Play Store page
            Intent playstoreIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
            );
            startActivityForResult(playstoreIntent, 100);
        }
    }

    public void finishWithResult(Boolean isInstalled) {
        setResult(isInstalled ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are ignored and do not finish the activity.
        if (requestCode == 100) {
            // The result comes from a fresh installation check rather than resultCode, so leaving
            // the store without installing gives RESULT_CANCELED.
            finishWithResult(isPackageInstalled(targetPackage));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Bundle data = intent.getExtras();
            // getExtras() returns null when there are no extras and getString returns null for a
            // missing key; either case throws below and is caught, finishing with false.
            this.targetPackage = data.getString("packageName");
            if (!this.targetPackage.isEmpty()) {
                launchOrInstall(this.targetPackage);
            } else {
                finishWithResult(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithResult(false);
        }
    }
}
