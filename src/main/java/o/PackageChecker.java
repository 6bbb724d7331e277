/*
 * Queries the package manager for installed packages, one at a time or for a JSON list. It also
 * decides whether a package shares this app's signing certificate and answers through a
 * ResultReceiver. That signature answer is stored per package name in a private preferences file.
 * Later calls reuse the stored answer until clearCache empties the file, even if the package was
 * installed, removed or updated in between.
 */
package o;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers which packages are installed, and which of them are MelreRia's own (signed with this
 * app's certificate). The latter answers are remembered per package in the app's preferences.
 */
public class PackageChecker {

    private static final String CACHE_NAME = "melreria.packagechecker";
    private final PackageManager packageManager;

    public PackageChecker(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public boolean isInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra data; only whether NameNotFoundException is thrown
            // matters.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public JSONObject getInstalledPackages(JSONArray packageNames) {
        JSONObject installed = new JSONObject();
        for (int i = 0; i < packageNames.length(); i++) {
            try {
                // toString lets a non-string entry, e.g. a number, be looked up by its text; a
                // duplicate name is put again with the same answer.
                String packageName = packageNames.get(i).toString();
                installed.put(packageName, isInstalled(packageName));
            } catch (JSONException e) {
                Log.e("melreria.log", e.getMessage());
            }
        }
        return installed;
    }

    public void checkMelreRiaPackage(String packageName, ResultReceiver receiver, Context context) {
        SharedPreferences cache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        // Only a missing key triggers a check, so a stored false is reused just like a stored
        // true.
        if (!cache.contains(packageName)) {
            boolean isPackage = isInstalled(packageName)
                    && packageManager.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
            // commit writes synchronously, so the answer is stored before the reply is sent.
            cache.edit().putBoolean(packageName, isPackage).commit();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", cache.getBoolean(packageName, false));
        // Result code 0 is sent in every case; the answer travels as the boolean under "result".
        receiver.send(0, bundle);
    }

    public void clearCache(Context context) {
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
