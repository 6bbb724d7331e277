/*
 * Hosts a web client in a WebView and bridges it to the device. JSON messages arrive through a
 * JavaScript interface and are routed by their action name to handlers. Many handlers reply by
 * posting a JSON message with the same action name back into the page. Some requests start other
 * activities under request codes, and onActivityResult turns their outcome into a reply, an exit
 * or a delayed uninstall check. onCreate runs AppUtils.init before configuring the WebView, and if
 * it starts offline, a network receiver loads the first page once the device is online.
 */
package com.melreria.androidtv.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.melreria.androidtv.CustomEventListener;
import com.melreria.androidtv.R;
import com.melreria.androidtv.WebAppInterface;
import com.melreria.androidtv.core.installer.swisscom.Installer;
import com.melreria.androidtv.core.services.channel.ChannelService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import o.AppUtils;
import o.ConnectionHelper;
import o.PackageChecker;
import o.WebLauncher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelreRiaActivity extends Activity {

    // Maps internal action keys to the action names exchanged with the web client.
    static final Map<String, String> actionMap = new HashMap<String, String>() {
        {
            // Incoming actions are compared against these values, and each value is also the
            // action of the matching reply, so a request and its answer share one name. For
            // example, a client_free_space request is answered with a client_free_space message.
            put("LAUNCH_APP", "onLaunchApp");
            put("CLIENT_ON_READY", "onUnityWebviewPlatformReady");
            put("CLIENT_EXIT_APP", "client_exit_app");
            put("CLIENT_HAS_INSTALLED", "client_has_packages_installed");
            put("CLIENT_REFERRER_REQUEST", "client_referrer_request");
            put("CLIENT_REQUEST_APP_INFO", "client_app_info");
            put("CLIENT_ON_CHILD_READY", "client_on_ready");
            put("CLIENT_KEY_DOWN", "client_key_down");
            put("CLIENT_SET_CHANNEL_DATA", "client_set_channel_data");
            put("CLIENT_FREE_SPACE", "client_free_space");
            put("CLIENT_UNINSTALL_PACKAGE", "client_uninstall_package");
            put("CLIENT_OPEN_APP_SETTINGS", "client_open_app_settings");
            put("CLIENT_OPEN_UNKNOWN_SOURCES_SETTINGS", "client_open_unknown_sources_settings");
            put("CLIENT_IS_MELRERIA_PACKAGE", "client_is_melreria_package");
        }
    };

    /**
     * Last known connectivity. onCreate sets it, and the network receiver changes it, so the
     * offline toast and the first page load happen only on a real state change.
     */
    private boolean connected = false;
    /**
     * Set by uninstallPackage. The timer task from scheduleUninstallResponse reads it and then
     * resets it to null.
     */
    private String pendingUninstallPackage = null;
    /**
     * Package list kept from the last openAppSettings call whose list was non-empty.
     * onAppSettingsResult reuses it every time it runs, because nothing clears it.
     */
    private JSONArray whitelistPackages = null;
    /**
     * Non-null only while a focus request has been granted. requestAudioFocus and
     * abandonAudioFocus use that to avoid requesting twice or abandoning nothing.
     */
    private AudioFocusRequest audioFocusRequest = null;
    private PackageChecker packageChecker = null;
    private WebLauncher webLauncher = null;
    private WebView webView = null;
    private ConnectionHelper connectionHelper = null;
    private BroadcastReceiver networkReceiver = null;

    /**
     * Parses the message, reads its required "action" string and runs the first handler whose
     * mapped value matches. Unknown actions are ignored. Bad JSON, missing keys and handler
     * exceptions are all caught and printed here. For example,
     * {"action":"client_uninstall_package","id":"p"} calls uninstallPackage("p").
     */
    private void dispatchMessage(String message, final WebView webView) {
        try {
            final JSONObject json = new JSONObject(message);
            String action = json.getString("action");
            if (action.equals(actionMap.get("LAUNCH_APP"))) {
                launchPackage(json.getString("game_id"));
            } else if (action.equals(actionMap.get("CLIENT_ON_READY"))) {
                onClientReady();
            } else if (action.equals(actionMap.get("CLIENT_EXIT_APP"))) {
                exitApp();
            } else if (action.equals(actionMap.get("CLIENT_REFERRER_REQUEST"))) {
                sendReferrer();
            } else if (action.equals(actionMap.get("CLIENT_REQUEST_APP_INFO"))) {
                requestWhitelist();
            } else if (action.equals(actionMap.get("CLIENT_HAS_INSTALLED"))) {
                sendHasInstalled(json);
            } else if (action.equals(actionMap.get("CLIENT_ON_CHILD_READY"))) {
                onChildReady(json);
            } else if (action.equals(actionMap.get("CLIENT_SET_CHANNEL_DATA"))) {
                // Only the presence of a "test" key counts, not its value, so "test":false still
                // turns on test mode.
                setChannelData(json.getString("url"), json.has("test"));
            } else if (action.equals(actionMap.get("CLIENT_FREE_SPACE"))) {
                sendFreeSpace();
            } else if (action.equals(actionMap.get("CLIENT_UNINSTALL_PACKAGE"))) {
                uninstallPackage(json.getString("id"));
            } else if (action.equals(actionMap.get("CLIENT_OPEN_APP_SETTINGS"))) {
                openAppSettings(json);
            } else if (action.equals(actionMap.get("CLIENT_OPEN_UNKNOWN_SOURCES_SETTINGS"))) {
                openUnknownSourcesSettings();
            } else if (action.equals(actionMap.get("CLIENT_IS_MELRERIA_PACKAGE"))) {
                sendIsMelreRiaPackage(json.getString("package_id"), json.getBoolean("expire_cache"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or empty package_names array keeps any list stored earlier. The settings screen
     * opens under request code 203, whose result is handled by onAppSettingsResult whatever the
     * result code.
     */
    private void openAppSettings(JSONObject json) {
        try {
            if (json.has("package_names")) {
                JSONArray packageNames = json.getJSONArray("package_names");
                if (packageNames.length() != 0) {
                    this.whitelistPackages = packageNames;
                }
            }
            startActivityForResult(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"), 203);
        } catch (Exception e) {
            Toast.makeText(this, "This function is not supported on your device", Toast.LENGTH_SHORT).show();
            // Calls the result handler directly on failure, so the web client still gets a
            // disk-space reply even though no settings screen opened.
            onActivityResult(203, RESULT_CANCELED, null);
            AppUtils.reportError(getApplicationContext(), e.getMessage(), "MelreRiaActivity.java::openDeviceAppSettings");
            e.printStackTrace();
        }
    }

    /**
     * The settings intent is only tried on API 26 (O) and above. On older versions, or if starting
     * it throws, the user sees a toast and a cancelled result is delivered directly.
     */
    private void openUnknownSourcesSettings() {
        boolean started = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"), 204);
                started = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!started) {
            Toast.makeText(this, "This function is not supported on your device", Toast.LENGTH_SHORT).show();
            onActivityResult(204, RESULT_CANCELED, null);
        }
    }

    private void showIntroVideo() {
        Intent intent = new Intent(this, IntroVideoActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an intro activity that is already at the top instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 300);
    }

    /**
     * Copies the list into a JSONArray and asks the PackageChecker which of those packages are
     * installed. It then posts both the list and the result under the app-info action. An empty
     * list sends an empty whitelist.
     */
    private void sendAppInfo(ArrayList<String> packageNames) {
        JSONObject message = AppUtils.buildBaseMessage();
        try {
            JSONArray whitelist = new JSONArray();
            for (int i = 0; i < packageNames.size(); i++) {
                whitelist.put(packageNames.get(i));
            }
            JSONObject installed = this.packageChecker.getInstalledPackages(whitelist);
            message.put("action", actionMap.get("CLIENT_REQUEST_APP_INFO"));
            message.put("whitelist", whitelist);
            message.put("installed", installed);
            postMessageToWeb(message);
        } catch (Exception e) {
        }
    }

    /**
     * The post runs the call on the WebView's UI thread, so any thread may call this method. The
     * JSON text is embedded in the page as an object literal. For example,
     * {"action":"client_free_space"} becomes
     * javascript:window.postMessage({"action":"client_free_space"}, '*'), which delivers the
     * message to any origin.
     */
    private void postMessageToWeb(final JSONObject message) {
        this.webView.post(new Runnable() {
            public void run() {
                try {
                    Log.i("melreria.log", "PostChild: " + message);
                    MelreRiaActivity.this.webView.loadUrl("javascript:window.postMessage(" + message + ", '*')");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Listens for broadcasts with the actions online, offline and http_webview_error, then starts
     * ConnectionHelper monitoring. connectionHelper must already exist, which onCreate ensures
     * before calling this.
     */
    private void registerNetworkReceiver() {
        this.networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("online")) {
                    MelreRiaActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MelreRiaActivity.this.findViewById(R.id.offlineView).setVisibility(View.GONE);
                        }
                    });
                    // Loads the first page only on a change from offline to online, and only if
                    // the WebView has never loaded a URL. This covers an app that started offline,
                    // without reloading a page that is already shown.
                    if (!MelreRiaActivity.this.connected) {
                        MelreRiaActivity.this.connected = true;
                        if (MelreRiaActivity.this.webView.getUrl() == null) {
                            MelreRiaActivity.this.loadInitialUrl();
                        }
                    }
                } else if (action.equals("offline") || action.equals("http_webview_error")) {
                    // The toast appears only when going from connected to disconnected, so
                    // repeated offline or error broadcasts show it once.
                    if (MelreRiaActivity.this.connected) {
                        Toast.makeText(MelreRiaActivity.this.getApplicationContext(), R.string.offline_message, Toast.LENGTH_LONG).show();
                    }
                    MelreRiaActivity.this.connected = false;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("online");
        intentFilter.addAction("offline");
        intentFilter.addAction("http_webview_error");
        registerReceiver(this.networkReceiver, intentFilter);
        this.connectionHelper.startMonitoring(getApplicationContext());
    }

    /**
     * Does nothing below API 26 or when no request is held. Clearing the field lets the next
     * requestAudioFocus create a new request.
     */
    private void abandonAudioFocus() {
        AudioManager audioManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.audioFocusRequest != null && (audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)) != null) {
            audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
            this.audioFocusRequest = null;
        }
    }

    /**
     * Requests transient exclusive focus with assistant usage and speech content on API 26 and
     * above. It skips the request while one is already held, so the call from onCreate followed by
     * the one from onResume asks only once. A failed request resets the field, so the next resume
     * tries again.
     */
    private void requestAudioFocus() {
        AudioManager audioManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.audioFocusRequest == null && (audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)) != null) {
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build();
            if (audioManager.requestAudioFocus(this.audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                this.audioFocusRequest = null;
            }
        }
    }

    private void setupWebView() {
        this.webView = findViewById(R.id.webView);
        this.webLauncher = new WebLauncher();
        this.webLauncher.configure(this.webView, getApplicationContext());
        WebAppInterface jsBridge = new WebAppInterface(this);
        // AppUtils.intentParams must already be filled, which is why onCreate calls AppUtils.init
        // before this method. With feature_disable_unity_api present, no interface is exposed, and
        // the page cannot send messages.
        if (!AppUtils.intentParams.has("feature_disable_unity_api")) {
            this.webView.addJavascriptInterface(jsBridge, "Unity");
        }
        // Every message the page sends through the interface goes to dispatchMessage.
        jsBridge.setListener(new CustomEventListener() {
            @Override
            public void onCall(String message) {
                MelreRiaActivity.this.dispatchMessage(message, MelreRiaActivity.this.webView);
            }
        });
        if (AppUtils.intentParams.has("userAgent")) {
            try {
                // The value is percent-decoded first, so encoded spaces and symbols in the
                // parameter become plain characters.
                String userAgent = Uri.decode(AppUtils.intentParams.getString("userAgent"));
                Log.w("melreria.log", "Overwriting UserAgent: " + userAgent);
                this.webView.getSettings().setUserAgentString(userAgent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The package is remembered before the intent starts. Whether the intent succeeds or throws,
     * request 202 ends in scheduleUninstallResponse, which checks later whether this package is
     * still installed.
     */
    private void uninstallPackage(String packageName) {
        this.pendingUninstallPackage = packageName;
        Intent intent;
        if (AppUtils.isSwisscom()) {
            intent = new Intent(getApplicationContext(), Installer.class);
            intent.putExtra("action", "remove");
            intent.putExtra("packageName", packageName);
        } else {
            // Outside the installer variant, the system delete action receives a package: URI, for
            // example package:a.b for the package a.b.
            intent = new Intent("android.intent.action.DELETE");
            intent.setData(Uri.parse("package:" + packageName));
        }
        try {
            startActivityForResult(intent, 202);
        } catch (Exception e) {
            Toast.makeText(this, "Uninstalling apps is not supported on your device", Toast.LENGTH_SHORT).show();
            onActivityResult(202, RESULT_CANCELED, null);
            AppUtils.reportError(getApplicationContext(), e.getMessage(), "MelreRiaActivity.java::uninstallPackage");
            e.printStackTrace();
        }
    }

    private void exitApp() {
        finish();
        Log.i("melreria.log", "Exiting MelreRia app - byee byeee!");
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Looks for the value in intent extras first, then falls back to a query parameter of the
     * intent's data URI. Returns null when neither has it or when reading fails. For example, with
     * no "url" extra and data ending in ?url=abc, getIntentParam("url") returns "abc".
     */
    private String getIntentParam(String name) {
        String value = null;
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                value = extras.getString(name);
            }
            if (value != null) {
                return value;
            }
            Uri data = getIntent().getData();
            if (data != null) {
                return data.getQueryParameter(name);
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Builds a fresh PackageChecker for each call. With expireCache, the checker's cache is
     * cleared before the check, and the answer arrives through resultReceiver.
     */
    public static void checkPackageInstalled(String packageName, ResultReceiver resultReceiver, Context context, boolean expireCache) {
        PackageChecker packageChecker = new PackageChecker(context.getPackageManager());
        if (expireCache) {
            packageChecker.clearCache(context);
        }
        packageChecker.checkMelreRiaPackage(packageName, resultReceiver, context);
    }

    /**
     * Any failure while syncing the channel is printed and swallowed, so the caller never sees an
     * exception.
     */
    private static void createChannel(Context context, String url) {
        try {
            new ChannelService().syncChannel(context, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores a null or empty name and refuses this app's own package. The checks run in order and
     * the first match picks the installer activity. A RESULT_OK for request 200 then broadcasts a
     * launch notice and exits this app.
     */
    private void launchPackage(String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            if (packageName.equals(getApplicationContext().getPackageName())) {
                Log.w("melreria.log", "Refused to open package: " + packageName);
                return;
            }
            Intent intent;
            if (AppUtils.isSwisscom()) {
                intent = new Intent(getApplicationContext(), Installer.class);
            } else if (AppUtils.isAmazon()) {
                intent = new Intent(this, com.melreria.androidtv.core.installer.amazon.Installer.class);
            } else if (AppUtils.isUseeStore()) {
                intent = new Intent(this, com.melreria.androidtv.core.installer.useestore.Installer.class);
            } else {
                intent = new Intent(this, com.melreria.androidtv.core.installer.googleplay.Installer.class);
            }
            intent.putExtra("action", "open");
            intent.putExtra("packageName", packageName);
            startActivityForResult(intent, 200);
        }
    }

    /**
     * Passes this app's package name, plus any "url" intent parameter, to WebLauncher.buildUrl and
     * loads the address it returns.
     */
    private void loadInitialUrl() {
        Bundle bundle = new Bundle();
        String packageName = getApplicationContext().getPackageName();
        if (packageName != null) {
            bundle.putString("source-package-id", packageName);
        }
        String intentParam = getIntentParam("url");
        if (intentParam != null) {
            bundle.putString("url", intentParam);
        }
        String url = this.webLauncher.buildUrl(this, bundle);
        this.webView.loadUrl(url);
        Log.i("melreria.log", url);
    }

    /**
     * Takes packageName from the base message AppUtils builds and copies it to game_id when it is
     * non-empty. If that key is missing, getString throws and nothing is posted. Installed status
     * is added only for a non-empty package_names array.
     */
    private void onChildReady(JSONObject json) {
        try {
            JSONObject message = AppUtils.buildBaseMessage();
            message.put("action", actionMap.get("CLIENT_ON_CHILD_READY"));
            String gameId = message.getString("packageName");
            if (!gameId.isEmpty()) {
                message.put("game_id", gameId);
            }
            if (json.has("package_names")) {
                JSONArray packageNames = json.getJSONArray("package_names");
                if (packageNames.length() > 0) {
                    message.put("installed", this.packageChecker.getInstalledPackages(packageNames));
                }
            }
            postMessageToWeb(message);
        } catch (Exception e) {
            Log.e("melreria.log", e.getMessage());
        }
    }

    /**
     * Only the installer variant supplies a whitelist, through request 201. Every other build
     * answers at once with an empty list.
     */
    private void requestWhitelist() {
        Intent intent;
        if (AppUtils.isSwisscom()) {
            intent = new Intent(getApplicationContext(), Installer.class);
        } else {
            intent = null;
        }
        if (intent != null) {
            intent.putExtra("requestWhitelist", true);
            startActivityForResult(intent, 201);
            return;
        }
        sendAppInfo(new ArrayList<>());
    }

    /**
     * Replies with free disk space and, when a list was stored by openAppSettings, the current
     * install state of those packages. After an uninstall from the settings screen, that package
     * would report as not installed.
     */
    private void onAppSettingsResult() {
        try {
            JSONObject message = new JSONObject();
            message.put("action", actionMap.get("CLIENT_OPEN_APP_SETTINGS"));
            message.put("disk_space", AppUtils.getFreeDiskSpace(null));
            if (this.whitelistPackages != null) {
                message.put("installed", this.packageChecker.getInstalledPackages(this.whitelistPackages));
            }
            postMessageToWeb(message);
        } catch (Exception e) {
            AppUtils.reportError(getApplicationContext(), e.getMessage(), "MelreRiaActivity.java::onClientAppSettingsResponse");
            e.printStackTrace();
        }
    }

    private void sendFreeSpace() {
        try {
            JSONObject message = new JSONObject();
            message.put("action", actionMap.get("CLIENT_FREE_SPACE"));
            message.put("disk_space", AppUtils.getFreeDiskSpace(null));
            postMessageToWeb(message);
        } catch (Exception e) {
            AppUtils.reportError(getApplicationContext(), e.getMessage(), "MelreRiaActivity.java::onClientAvailableDiskSpaceRequest");
            e.printStackTrace();
        }
    }

    /**
     * package_names is required: if it is missing, the JSONException is caught and the message is
     * still posted with only its action. An empty array skips the lookup and sends an empty
     * installed object.
     */
    private void sendHasInstalled(JSONObject json) {
        JSONObject message = new JSONObject();
        try {
            message.put("action", actionMap.get("CLIENT_HAS_INSTALLED"));
            JSONObject installed = new JSONObject();
            JSONArray packageNames = json.getJSONArray("package_names");
            if (packageNames.length() != 0) {
                installed = this.packageChecker.getInstalledPackages(packageNames);
            }
            message.put("installed", installed);
            message.put("disk_space", AppUtils.getFreeDiskSpace(null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postMessageToWeb(message);
    }

    private void sendIsMelreRiaPackage(final String packageName, boolean expireCache) {
        // With a null handler, the receiver runs on whatever thread sends the result.
        // postMessageToWeb moves the reply onto the WebView thread, and a null result bundle
        // produces no reply.
        checkPackageInstalled(packageName, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultData != null) {
                    boolean isPackage = resultData.getBoolean("result");
                    JSONObject message = new JSONObject();
                    try {
                        message.put("action", MelreRiaActivity.actionMap.get("CLIENT_IS_MELRERIA_PACKAGE"));
                        message.put("package_id", packageName);
                        message.put("is_package", isPackage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MelreRiaActivity.this.postMessageToWeb(message);
                }
            }
        }, this, expireCache);
    }

    private void onClientReady() {
        // The broadcast is sent before the static clientReady flag is set.
        sendBroadcast(new Intent("melreria_on_client_ready"));
        AppUtils.clientReady = true;
        Log.i("melreria.log", "onClientReady");
    }

    private void sendReferrer() {
        // The referrer is left out when null or empty, but brand and model are always included.
        AppUtils.fetchReferrer(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                try {
                    String referrer = resultData.getString("referrer");
                    JSONObject message = new JSONObject();
                    message.put("action", MelreRiaActivity.actionMap.get("CLIENT_REFERRER_REQUEST"));
                    if (!(referrer == null || referrer.isEmpty())) {
                        message.put("referrer", referrer);
                    }
                    message.put("brand", AppUtils.getBrand());
                    message.put("model", AppUtils.getModel());
                    MelreRiaActivity.this.postMessageToWeb(message);
                } catch (Exception e) {
                    Log.e("melreria.log", e.getMessage());
                }
            }
        });
    }

    /**
     * A 1500 ms delay on a one-shot Timer gives the uninstall time to take effect before the
     * package is checked. success is the inverse of "still installed", so a cancelled dialog
     * reports false. Cancelling the timer afterwards ends its background thread.
     */
    private void scheduleUninstallResponse() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    boolean stillInstalled = MelreRiaActivity.this.packageChecker.isInstalled(MelreRiaActivity.this.pendingUninstallPackage);
                    JSONObject message = new JSONObject();
                    message.put("action", MelreRiaActivity.actionMap.get("CLIENT_UNINSTALL_PACKAGE"));
                    message.put("id", MelreRiaActivity.this.pendingUninstallPackage);
                    message.put("success", !stillInstalled);
                    message.put("disk_space", AppUtils.getFreeDiskSpace(null));
                    MelreRiaActivity.this.postMessageToWeb(message);
                } catch (Exception e) {
                    AppUtils.reportError(MelreRiaActivity.this.getApplicationContext(), e.getMessage(), "MelreRiaActivity.java::onClientUninstallPackageResponse");
                    e.printStackTrace();
                }
                // Runs after both the success path and the error path, so the pending name is
                // always cleared.
                MelreRiaActivity.this.pendingUninstallPackage = null;
                timer.cancel();
            }
        }, 1500);
    }

    /**
     * Channel creation requires the feature_tvchannel intent parameter unless the message asked
     * for test mode. The sync is posted to the WebView's queue rather than run inline.
     */
    private void setChannelData(String url, boolean test) {
        if (AppUtils.intentParams.has("feature_tvchannel") || test) {
            Log.i("melreria.log", "onSetChannelData " + url);
            webView.post(() -> createChannel(this, url));
            return;
        }
        Log.i("melreria.log", "Channel creation not allowed. Add feature_tvchannel as intent param");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("melreria.log", "OnActivityResult [" + requestCode + "] resultCode: " + resultCode);
        // For request 200, only RESULT_OK counts. A cancelled launch leaves this app running.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                sendBroadcast(new Intent("melreria_on_launch_package"));
                exitApp();
            }
        } else if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                try {
                    // A missing extras bundle throws here and is caught. An empty or missing
                    // whitelist sends no app-info reply.
                    ArrayList<String> whitelist = data.getExtras().getStringArrayList("whitelist");
                    if (whitelist != null && !whitelist.isEmpty()) {
                        sendAppInfo(whitelist);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 202) {
            // Requests 202 and 203 ignore resultCode, so the web client gets a reply even when the
            // user backs out.
            scheduleUninstallResponse();
        } else if (requestCode == 203) {
            onAppSettingsResult();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_melreria);
        // The PackageChecker must exist before AppUtils.attach receives it. AppUtils.init must
        // then run before setupWebView and the checks below read AppUtils.intentParams.
        this.packageChecker = new PackageChecker(getPackageManager());
        AppUtils.attach(getApplicationContext(), this, this.packageChecker);
        AppUtils.init(getApplicationContext());
        AppUtils.clientReady = false;
        this.connectionHelper = new ConnectionHelper();
        requestAudioFocus();
        setupWebView();
        // The intro video plays only when the device is online, the skip flag is absent and no
        // packageName parameter was passed. When offline, only the offline view is shown, and the
        // network receiver later loads the page.
        this.connected = ConnectionHelper.isOnline(getApplicationContext());
        if (this.connected) {
            if (!AppUtils.intentParams.has("feature_skip_intro_video")) {
                if (getIntentParam("packageName") == null) {
                    showIntroVideo();
                }
            } else {
                Log.i("melreria.log", "Note: Skipping intro video");
            }
            loadInitialUrl();
        } else {
            findViewById(R.id.offlineView).setVisibility(View.VISIBLE);
        }
        // Registered last, because it needs connectionHelper, and its online branch relies on
        // webView and webLauncher.
        registerNetworkReceiver();
        Log.i("melreria.log", "VERSION 202210071030");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Gives up audio focus and unregisters the receiver registered in onCreate.
        abandonAudioFocus();
        unregisterReceiver(this.networkReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is forwarded to the page with its Android key code before the default
        // handling, so keys such as back still behave normally.
        JSONObject message = new JSONObject();
        try {
            message.put("action", actionMap.get("CLIENT_KEY_DOWN"));
            message.put("key_code", keyCode);
            postMessageToWeb(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing gives up audio focus and pauses the WebView. onResume reverses both.
        abandonAudioFocus();
        this.webView.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestAudioFocus();
        this.webView.onResume();
    }
}
