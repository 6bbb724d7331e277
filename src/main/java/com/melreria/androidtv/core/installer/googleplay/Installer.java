/*
 * Same flow as the other installer: given the "packageName" extra, it launches an installed app or
 * opens the store page, and afterwards reports whether the package is installed. Missing extras, a
 * null name or an empty name end with RESULT_CANCELED.
 */
package com.melreria.androidtv.core.installer.googleplay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class Installer extends Activity {
    private String packageName = null;

    private void finishInstaller(Boolean success) {
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean isPackageInstalled(String name) {
        PackageManager packageManager = getPackageManager();
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, which is
            // reported as not installed.
            packageManager.getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void handlePackage(String packageName) {
        boolean isInstalled = isPackageInstalled(packageName);
        // An opened app gives RESULT_OK. The store's outcome is reported in onActivityResult, once
        // the user comes back from it.
        if (isInstalled) {
            // openApp returns nothing, so RESULT_OK is set after it whether or not a launch intent
            // was found and started.
            openApp(packageName);
            finishInstaller(true);
        } else {
            openStore(packageName);
        }
    }

    private void openApp(String packageName) {
        PackageManager packageManager = getPackageManager();

        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("melreria.log", "Can not open app :: " + packageName);

        }
    }

    private void openStore(String packageName) {

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // The market intent is pinned to the Play Store app, except on devices whose
            // lowercased brand equals the checked value; there, any handler of the market scheme
            // may open it.
            if(!Build.BRAND.toLowerCase().equals("huawei")) {
                i.setPackage("com.android.vending");
            }
            startActivityForResult(i, 100);

        } catch (ActivityNotFoundException anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivityForResult(i, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // As in the other installer, success means the package is installed once the store
            // returns, whatever result code the store gave.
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
