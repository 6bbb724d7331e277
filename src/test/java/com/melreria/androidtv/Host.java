package com.melreria.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.swisscom.android.tv.apps.CatalogProvider;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import o.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part of a run, played under Robolectric: the device, the end of the process, and the
 * activities and services that the app starts.
 */
public final class Host {

    /** Thrown where the app calls System.exit, so that nothing after that call runs. */
    public static final class Exit extends Error {
        Exit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                if (Looper.getMainLooper().isCurrentThread()) {
                    throw new Exit(status);
                }
            }
        });
    }

    private static final Signature SIGNATURE = new Signature("6d656c7265726961");
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Map<Activity, Activity> callers = new HashMap<>();

    /** Where a run prints what the app does; tests leave it quiet. */
    public static Consumer<String> out = line -> { };

    private static final List<String> log = new ArrayList<>();

    /** Keeps what a run would print, for a test to look at. */
    public static void record() {
        log.clear();
        out = log::add;
    }

    /** Whether a kept line holds all the given parts. */
    public static boolean logged(String... parts) {
        return log.stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity in front, the one that the keys and the results go to. */
    public static Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /** The activity that was started, the one that holds the page. */
    public static Activity root() {
        return stack.get(0).get();
    }

    public static WebView webView() {
        return root().findViewById(R.id.webView);
    }

    /** The page's Unity bridge, or null when no page listens. */
    public static WebAppInterface bridge() {
        return webView() == null ? null : (WebAppInterface) shadowOf(webView()).getJavascriptInterface("Unity");
    }

    /** Sends a message through the Unity bridge, as the page does, and lets the app settle. */
    public static void send(String message) {
        bridge().call(message);
        settle(root());
    }

    /** The class of the activity that a launch message starts, without running it. */
    public static String launched(String gameId) {
        shadowOf(root()).clearNextStartedActivities();
        bridge().call("{action:'onLaunchApp',game_id:'" + gameId + "'}");
        Intent started = shadowOf(root()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Makes starting an activity that nothing handles fail, as on a device, and adds a browser. */
    public static void browser() {
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(app()).checkActivities(true);
    }

    /** Gives the device a connected Wi-Fi network, or none. */
    public static void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The last message that the app posted to the page. */
    public static JSONObject posted() throws Exception {
        String url = shadowOf(webView()).getLastLoadedUrl();
        return new JSONObject(url.substring("javascript:window.postMessage(".length(), url.length() - ", '*')".length()));
    }

    /** Lets the main looper take timer and network answers until done, or for 5 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Installs a package with a launcher activity; version is "name-code". */
    public static void installPackage(String name, String version, boolean signed) {
        PackageManager packageManager = app().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version.substring(0, version.lastIndexOf('-'));
        info.versionCode = Integer.parseInt(version.substring(version.lastIndexOf('-') + 1));
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        if (signed) {
            info.signatures = new Signature[] {SIGNATURE};
            shadowOf(packageManager).getInternalMutablePackageInfo(app().getPackageName()).signatures = info.signatures;
        }
        shadowOf(packageManager).installPackage(info);
        ComponentName launcher = new ComponentName(name, name + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);
    }

    /** Removes a package installed by installPackage, with its launcher activity. */
    public static void removePackage(String name) {
        shadowOf(app().getPackageManager()).removeActivity(new ComponentName(name, name + ".MainActivity"));
        shadowOf(app().getPackageManager()).removePackage(name);
    }

    /**
     * Sets the device up: brand, model, free bytes, system features, installed packages, the Play
     * Store's install referrer, the Swisscom catalog rows, no network, and no store.
     */
    public static void device(JSONObject device) throws Exception {
        if (!device.optBoolean("online", true)) {
            online(false);
        }
        if (!device.optBoolean("store", true)) {
            browser();
        }
        ShadowBuild.setBrand(device.optString("brand", "robolectric"));
        ShadowBuild.setModel(device.optString("model", "robolectric"));
        int freeBlocks = (int) (device.optLong("free_bytes") / 4096);
        ShadowStatFs.registerStats(app().getFilesDir().getParentFile(), freeBlocks, freeBlocks, freeBlocks);
        JSONArray features = device.optJSONArray("features");
        for (int i = 0; features != null && i < features.length(); i++) {
            shadowOf(app().getPackageManager()).setSystemFeature(features.getString(i), true);
        }
        JSONArray packages = device.optJSONArray("packages");
        for (int i = 0; packages != null && i < packages.length(); i++) {
            JSONObject item = packages.getJSONObject(i);
            installPackage(item.getString("name"), item.optString("version", "1.0-1"), item.optBoolean("signed"));
        }
        if (device.has("referrer")) {
            GetInstallReferrerService.install(app(), device.getString("referrer"));
        }
        JSONArray catalog = device.optJSONArray("catalog");
        if (catalog != null) {
            List<Object[]> rows = new ArrayList<>();
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject row = catalog.getJSONObject(i);
                rows.add(new Object[] {row.getString("package_name"), row.getString("version"), row.optString("installation_size")});
            }
            CatalogProvider.install(rows);
        }
    }

    public static <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(Intent.ACTION_MAIN));
    }

    /** Starts an activity as the launcher does, and lets it settle. */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // A new process: the app's static state starts afresh
        ReflectionHelpers.setStaticField(MainActivity.class, "argsPackageName", "");
        AppUtils.clientReady = false;
        stack.clear();
        callers.clear();
        // and nothing of the earlier process is left but the receivers of the app's manifest
        for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
            try {
                app().getPackageManager().getReceiverInfo(new ComponentName(app(), registered.broadcastReceiver.getClass()), 0);
            } catch (PackageManager.NameNotFoundException e) {
                app().unregisterReceiver(registered.broadcastReceiver);
            }
        }
        stack.add(Robolectric.buildActivity(activity, intent.setClass(app(), activity)));
        out.accept("activity " + describe(intent));
        stack.get(0).setup();
        settle(root());
        return activity.cast(root());
    }

    public static void settle() {
        settle(front());
    }

    /** The user presses HOME: the front activity is paused and stopped. */
    public static void leave() {
        stack.get(stack.size() - 1).pause().stop();
    }

    /** The user opens the left app again: the front activity is restarted and resumed. */
    public static void reopen() {
        stack.get(stack.size() - 1).restart().resume();
    }

    /**
     * Does what Android does after an activity acted: runs the services and the app's own
     * activities that were started, hands each finished activity's result to its caller, and
     * answers the outside activities started for a result with RESULT_CANCELED.
     */
    public static void settle(Activity actor) {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app()).getNextStartedService();
            IntentForResult started = service == null ? shadowOf(actor).getNextStartedActivityForResult() : null;
            ActivityController<? extends Activity> finished = null;
            for (int i = 1; i < stack.size(); i++) {
                finished = stack.get(i).get().isFinishing() ? stack.get(i) : finished;
            }
            if (service != null) {
                out.accept("service " + describe(service));
                runService(service);
            } else if (started != null) {
                out.accept("starts " + describe(started.intent));
                actor = runActivity(actor, started);
            } else if (finished != null) {
                stack.remove(finished);
                Activity child = finished.get();
                actor = callers.remove(child);
                out.accept(result(child));
                finished.pause().stop().destroy();
                shadowOf(actor).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            } else {
                return;
            }
        }
    }

    private static void runService(Intent intent) {
        try {
            Class<? extends Service> service = Class.forName(String.valueOf(intent.getComponent().getClassName())).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            out.accept("  (no such service on this device)");
        }
    }

    /** Runs an activity that the caller started; returns the activity that acts next. */
    private static Activity runActivity(Activity caller, IntentForResult started) {
        ComponentName component = started.intent.getComponent();
        if (component != null && component.getPackageName().equals(app().getPackageName())) {
            try {
                Class<? extends Activity> activity = Class.forName(component.getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> child = Robolectric.buildActivity(activity, started.intent);
                stack.add(child);
                callers.put(child.get(), caller);
                child.setup();
                return child.get();
            } catch (ClassNotFoundException e) {
                out.accept("  (no such activity)");
            }
        }
        // Android hands a result only to a caller that is not finishing
        if (started.requestCode >= 0 && !caller.isFinishing()) {
            shadowOf(caller).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        }
        return caller;
    }

    /** The result that a finished activity hands back: its code and its data. */
    public static String result(Activity activity) {
        Intent data = shadowOf(activity).getResultIntent();
        return "result " + activity.getLocalClassName() + " " + shadowOf(activity).getResultCode() + (data == null ? "" : " " + describe(data));
    }

    public static String describe(Intent intent) {
        String text = intent.toUri(0);
        return intent.getExtras() == null ? text : text + " " + intent.getExtras();
    }
}
