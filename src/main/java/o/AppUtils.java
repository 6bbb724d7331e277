/*
 * Holds process-wide static state for the client: the launch parameters taken from the starting
 * intent, a ready flag, and the context, activity and package checker that attach stores. attach
 * has to run first, because init, buildBaseMessage, the partner checks, getFreeDiskSpace and
 * fetchReferrer all read those static fields and would otherwise hit a NullPointerException. init
 * flattens the intent's extras and deep-link query into intentParams. buildBaseMessage then reads
 * packageName back from intentParams and combines it with package, build and partner facts into
 * one JSON message.
 */
package o;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.util.Log;

import com.melreria.androidtv.MainActivity;
import com.melreria.androidtv.core.installer.useestore.Installer;

import java.io.File;

import org.json.JSONObject;

import referrer.AndroidReferrerService;

/**
 * State and device facts shared by the TV client, its intro and its channel service: the launch
 * parameters, the client-ready flag and the platform the app runs on.
 */
public class AppUtils {

    // Extras and deep-link query parameters of the intent that started the client
    public static JSONObject intentParams = new JSONObject();
    /**
     * Static, so it lasts as long as the process and survives an activity being recreated; the
     * test host resets it to false when it simulates a fresh process.
     */
    public static boolean clientReady = false;

    private static Context context;
    private static Activity activity;
    private static PackageChecker packageChecker;

    /**
     * Keeps the references statically for the rest of the process, so a later call replaces all
     * three at once.
     */
    public static void attach(Context context, Activity activity, PackageChecker packageChecker) {
        AppUtils.context = context;
        AppUtils.activity = activity;
        AppUtils.packageChecker = packageChecker;
    }

    public static void init(Context context) {
        // A new object rather than the old one, so a second init drops keys that came from an
        // earlier intent.
        intentParams = new JSONObject();
        Intent intent = activity.getIntent();
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // wrap turns bundle values into JSON-compatible values; where it yields null,
                    // put removes the key, so such an extra is dropped.
                    intentParams.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
            Uri data = intent.getData();
            if (data != null) {
                for (String key : data.getQueryParameterNames()) {
                    intentParams.put(key, data.getQueryParameter(key));
                }
            }
        } catch (Exception e) {
            // Keys already put before the failure stay in intentParams, and the error is only
            // logged, not rethrown.
            reportError(context, e.getMessage(), "AppUtils.java::init");
        }
    }

    public static void reportError(Context context, String message, String where) {
        Log.e("melreria.log", where + ": " + message);
    }

    public static JSONObject buildBaseMessage() {
        JSONObject message = new JSONObject();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // optString returns its default rather than throwing when no packageName was passed,
            // so both fields below are filled either way.
            String packageName = intentParams.optString("packageName");
            message.put("messenger", "android-unity");
            message.put("partner", getPartnerName());
            message.put("client_version", MainActivity.CLIENT_VERSION);
            message.put("deeplink_id", packageName);
            // FLAG_DEBUGGABLE is one bit of flags; masking it gives true only for a debuggable
            // build.
            message.put("is_debug", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            message.put("app_version_name", info.versionName);
            message.put("app_version_code", info.versionCode);
            message.put("build_brand", getBrand());
            message.put("build_model", getModel());
            message.put("packageName", packageName);
        } catch (Exception e) {
            // If a step throws, e.g. the package lookup, the message is returned with only the
            // fields put before the error.
            reportError(context, e.getMessage(), "AppUtils.java::buildBaseMessage");
        }
        return message;
    }

    /**
     * The checks run in order and the first match wins, so a device with the library package is
     * labelled by it even if it also has the fire_tv feature.
     */
    private static String getPartnerName() {
        if (isSwisscom()) {
            return "swisscom";
        } else if (Build.BRAND.equals("XLAxiata") && Build.MODEL.equals("AX512")) {
            return "xlhome";
        } else if (isAmazon()) {
            return "amazonfiretv";
        }
        return "androidunity";
    }

    public static boolean isSwisscom() {
        // Decided by an installed library package, not by Build values.
        return packageChecker.isInstalled("com.swisscom.android.tv.library");
    }

    public static boolean isAmazon() {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    public static boolean isUseeStore() {
        return packageChecker.isInstalled(Installer.melonStorePackage) || packageChecker.isInstalled(Installer.aptoideStorePackage);
    }

    /**
     * Free bytes in the given folder; null means the app's data folder.
     */
    public static long getFreeDiskSpace(File folder) {
        // The parent of the files folder is the app's data folder, which StatFs then measures.
        File path = folder != null ? folder : context.getFilesDir().getParentFile();
        return new StatFs(path.getPath()).getAvailableBytes();
    }

    public static void fetchReferrer(ResultReceiver receiver) {
        new AndroidReferrerService().getReferrer(context, receiver);
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
