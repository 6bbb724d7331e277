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

    private boolean connected = false;
    private String pendingUninstallPackage = null;
    private JSONArray whitelistPackages = null;
    private AudioFocusRequest audioFocusRequest = null;
    private PackageChecker packageChecker = null;
    private WebLauncher webLauncher = null;
    private WebView webView = null;
    private ConnectionHelper connectionHelper = null;
    private BroadcastReceiver networkReceiver = null;

    private void dispatchMessage(String str, final WebView webView) {
        try {
            final JSONObject jSONObject = new JSONObject(str);
            String string = jSONObject.getString("action");
            if (string.equals(actionMap.get("LAUNCH_APP"))) {
                launchPackage(jSONObject.getString("game_id"));
            } else if (string.equals(actionMap.get("CLIENT_ON_READY"))) {
                onClientReady();
            } else if (string.equals(actionMap.get("CLIENT_EXIT_APP"))) {
                exitApp();
            } else if (string.equals(actionMap.get("CLIENT_REFERRER_REQUEST"))) {
                sendReferrer();
            } else if (string.equals(actionMap.get("CLIENT_REQUEST_APP_INFO"))) {
                requestWhitelist();
            } else if (string.equals(actionMap.get("CLIENT_HAS_INSTALLED"))) {
                sendHasInstalled(jSONObject);
            } else if (string.equals(actionMap.get("CLIENT_ON_CHILD_READY"))) {
                onChildReady(jSONObject);
            } else if (string.equals(actionMap.get("CLIENT_SET_CHANNEL_DATA"))) {
                setChannelData(jSONObject.getString("url"), jSONObject.has("test"));
            } else if (string.equals(actionMap.get("CLIENT_FREE_SPACE"))) {
                sendFreeSpace();
            } else if (string.equals(actionMap.get("CLIENT_UNINSTALL_PACKAGE"))) {
                uninstallPackage(jSONObject.getString("id"));
            } else if (string.equals(actionMap.get("CLIENT_OPEN_APP_SETTINGS"))) {
                openAppSettings(jSONObject);
            } else if (string.equals(actionMap.get("CLIENT_OPEN_UNKNOWN_SOURCES_SETTINGS"))) {
                openUnknownSourcesSettings();
            } else if (string.equals(actionMap.get("CLIENT_IS_MELRERIA_PACKAGE"))) {
                sendIsMelreRiaPackage(jSONObject.getString("package_id"), jSONObject.getBoolean("expire_cache"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAppSettings(JSONObject jSONObject) {
        try {
            if (jSONObject.has("package_names")) {
                JSONArray jSONArray = jSONObject.getJSONArray("package_names");
                if (jSONArray.length() != 0) {
                    this.whitelistPackages = jSONArray;
                }
            }
            startActivityForResult(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"), 203);
        } catch (Exception e) {
            Toast.makeText(this, "This function is not supported on your device", 0).show();
            onActivityResult(203, 0, null);
            AppUtils.reportError(getApplicationContext(), e.getMessage(), "MelreRiaActivity.java::openDeviceAppSettings");
            e.printStackTrace();
        }
    }

    private void openUnknownSourcesSettings() {
        boolean z = false;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"), 204);
                z = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!z) {
            Toast.makeText(this, "This function is not supported on your device", 0).show();
            onActivityResult(204, 0, null);
        }
    }

    private void showIntroVideo() {
        Intent intent = new Intent(this, IntroVideoActivity.class);
        intent.addFlags(67108864);
        intent.addFlags(536870912);
        startActivityForResult(intent, 300);
    }

    private void sendAppInfo(ArrayList<String> arrayList) {
        JSONObject message = AppUtils.buildBaseMessage();
        try {
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < arrayList.size(); i++) {
                jSONArray.put((String) arrayList.get(i));
            }
            JSONObject installed = this.packageChecker.getInstalledPackages(jSONArray);
            message.put("action", actionMap.get("CLIENT_REQUEST_APP_INFO"));
            message.put("whitelist", jSONArray);
            message.put("installed", installed);
            postMessageToWeb(message);
        } catch (Exception e) {
        }
    }

    private void postMessageToWeb(final JSONObject jSONObject) {
        this.webView.post(new Runnable() {
            public void run() {
                try {
                    String str = "javascript:window.postMessage(" + String.valueOf(jSONObject) + ", '*')";
                    Log.i("melreria.log", "PostChild: " + String.valueOf(jSONObject));
                    MelreRiaActivity.this.webView.loadUrl(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerNetworkReceiver() {
        final MelreRiaActivity melreRiaActivity = this;
        this.networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("online")) {
                    MelreRiaActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MelreRiaActivity.this.findViewById(R.id.offlineView).setVisibility(8);
                        }
                    });
                    if (!melreRiaActivity.connected) {
                        melreRiaActivity.connected = true;
                        if (MelreRiaActivity.this.webView.getUrl() == null) {
                            melreRiaActivity.loadInitialUrl();
                        }
                    }
                } else if (action.equals("offline") || action.equals("http_webview_error")) {
                    if (melreRiaActivity.connected) {
                        Toast.makeText(melreRiaActivity.getApplicationContext(), R.string.offline_message, 1).show();
                    }
                    melreRiaActivity.connected = false;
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

    private void abandonAudioFocus() {
        AudioManager audioManager;
        if (Build.VERSION.SDK_INT >= 26 && this.audioFocusRequest != null && (audioManager = (AudioManager) getApplicationContext().getSystemService("audio")) != null) {
            audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
            this.audioFocusRequest = null;
        }
    }

    private void requestAudioFocus() {
        AudioManager audioManager;
        if (Build.VERSION.SDK_INT >= 26 && this.audioFocusRequest == null && (audioManager = (AudioManager) getApplicationContext().getSystemService("audio")) != null) {
            this.audioFocusRequest = new AudioFocusRequest.Builder(4).setAudioAttributes(new AudioAttributes.Builder().setUsage(16).setContentType(1).build()).build();
            if (audioManager.requestAudioFocus(this.audioFocusRequest) == 0) {
                this.audioFocusRequest = null;
            }
        }
    }

    private void setupWebView() {
        this.webView = (WebView) findViewById(R.id.webView);
        this.webLauncher = new WebLauncher();
        this.webLauncher.configure(this.webView, getApplicationContext());
        WebAppInterface jsBridge = new WebAppInterface(this);
        if (!AppUtils.intentParams.has("feature_disable_unity_api")) {
            this.webView.addJavascriptInterface(jsBridge, "Unity");
        }
        jsBridge.setListener(new CustomEventListener() {
            @Override
            public void onCall(String str) {
                MelreRiaActivity melreRiaActivity = MelreRiaActivity.this;
                melreRiaActivity.dispatchMessage(str, melreRiaActivity.webView);
            }
        });
        if (AppUtils.intentParams.has("userAgent")) {
            try {
                String decode = Uri.decode(AppUtils.intentParams.getString("userAgent"));
                Log.w("melreria.log", "Overwriting UserAgent: " + decode);
                this.webView.getSettings().setUserAgentString(decode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void uninstallPackage(String str) {
        this.pendingUninstallPackage = str;
        Intent intent;
        if (AppUtils.isSwisscom()) {
            intent = new Intent(getApplicationContext(), Installer.class);
            intent.putExtra("action", "remove");
            intent.putExtra("packageName", str);
        } else {
            intent = new Intent("android.intent.action.DELETE");
            intent.setData(Uri.parse("package:" + str));
        }
        try {
            startActivityForResult(intent, 202);
        } catch (Exception e) {
            Toast.makeText(this, "Uninstalling apps is not supported on your device", 0).show();
            onActivityResult(202, 0, null);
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

    private String getIntentParam(String str) {
        String str2 = null;
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                str2 = extras.getString(str);
            }
            if (str2 != null) {
                return str2;
            }
            Uri data = getIntent().getData();
            if (data != null) {
                return data.getQueryParameter(str);
            }
            return str2;
        } catch (Exception e) {
            e.printStackTrace();
            return str2;
        }
    }

    public static void checkPackageInstalled(String str, ResultReceiver resultReceiver, Context context, boolean z) {
        PackageChecker packageChecker2 = new PackageChecker(context.getPackageManager());
        if (z) {
            packageChecker2.clearCache(context);
        }
        packageChecker2.checkMelreRiaPackage(str, resultReceiver, context);
    }

    private static void createChannel(Context context, String str) {
        try {
            new ChannelService().syncChannel(context, str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchPackage(String str) {
        if (str != null && !str.isEmpty()) {
            if (str.equals(getApplicationContext().getPackageName())) {
                Log.w("melreria.log", "Refused to open package: " + str);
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
            intent.putExtra("packageName", str);
            startActivityForResult(intent, 200);
        }
    }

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

    private void onChildReady(JSONObject jSONObject) {
        try {
            JSONObject message = AppUtils.buildBaseMessage();
            message.put("action", actionMap.get("CLIENT_ON_CHILD_READY"));
            String string = message.getString("packageName");
            if (!string.isEmpty()) {
                message.put("game_id", string);
            }
            if (jSONObject.has("package_names")) {
                JSONArray jSONArray = jSONObject.getJSONArray("package_names");
                if (jSONArray.length() > 0) {
                    message.put("installed", this.packageChecker.getInstalledPackages(jSONArray));
                }
            }
            postMessageToWeb(message);
        } catch (Exception e) {
            Log.e("melreria.log", e.getMessage());
        }
    }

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

    private void onAppSettingsResult() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("action", actionMap.get("CLIENT_OPEN_APP_SETTINGS"));
            jSONObject.put("disk_space", (long) AppUtils.getFreeDiskSpace(null));
            JSONArray jSONArray = this.whitelistPackages;
            if (jSONArray != null) {
                jSONObject.put("installed", this.packageChecker.getInstalledPackages(jSONArray));
            }
            postMessageToWeb(jSONObject);
        } catch (Exception e) {
            AppUtils.reportError(getApplicationContext(), e.getMessage(), "MelreRiaActivity.java::onClientAppSettingsResponse");
            e.printStackTrace();
        }
    }

    private void sendFreeSpace() {
        try {
            long diskSpace = (long) AppUtils.getFreeDiskSpace(null);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("action", actionMap.get("CLIENT_FREE_SPACE"));
            jSONObject.put("disk_space", diskSpace);
            postMessageToWeb(jSONObject);
        } catch (Exception e) {
            AppUtils.reportError(getApplicationContext(), e.getMessage(), "MelreRiaActivity.java::onClientAvailableDiskSpaceRequest");
            e.printStackTrace();
        }
    }

    private void sendHasInstalled(JSONObject jSONObject) {
        JSONObject jSONObject2 = new JSONObject();
        try {
            jSONObject2.put("action", actionMap.get("CLIENT_HAS_INSTALLED"));
            JSONObject jSONObject3 = new JSONObject();
            JSONArray jSONArray = jSONObject.getJSONArray("package_names");
            if (jSONArray.length() != 0) {
                jSONObject3 = this.packageChecker.getInstalledPackages(jSONArray);
            }
            jSONObject2.put("installed", jSONObject3);
            jSONObject2.put("disk_space", (long) AppUtils.getFreeDiskSpace(null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postMessageToWeb(jSONObject2);
    }

    private void sendIsMelreRiaPackage(final String str, boolean z) {
        checkPackageInstalled(str, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int i, Bundle bundle) {
                if (bundle != null) {
                    boolean isPackage = bundle.getBoolean("result");
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("action", MelreRiaActivity.actionMap.get("CLIENT_IS_MELRERIA_PACKAGE"));
                        jSONObject.put("package_id", str);
                        jSONObject.put("is_package", isPackage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MelreRiaActivity.this.postMessageToWeb(jSONObject);
                }
            }
        }, this, z);
    }

    private void onClientReady() {
        sendBroadcast(new Intent("melreria_on_client_ready"));
        AppUtils.clientReady = true;
        Log.i("melreria.log", "onClientReady");
    }

    private void sendReferrer() {
        AppUtils.fetchReferrer(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int i, Bundle bundle) {
                try {
                    String string = bundle.getString("referrer");
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("action", MelreRiaActivity.actionMap.get("CLIENT_REFERRER_REQUEST"));
                    if (!(string == null || string.isEmpty())) {
                        jSONObject.put("referrer", string);
                    }
                    jSONObject.put("brand", AppUtils.getBrand());
                    jSONObject.put("model", AppUtils.getModel());
                    MelreRiaActivity.this.postMessageToWeb(jSONObject);
                } catch (Exception e) {
                    Log.e("melreria.log", e.getMessage());
                }
            }
        });
    }

    private void scheduleUninstallResponse() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    boolean stillInstalled = MelreRiaActivity.this.packageChecker.isInstalled(MelreRiaActivity.this.pendingUninstallPackage);
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("action", MelreRiaActivity.actionMap.get("CLIENT_UNINSTALL_PACKAGE"));
                    jSONObject.put("id", MelreRiaActivity.this.pendingUninstallPackage);
                    jSONObject.put("success", !stillInstalled);
                    jSONObject.put("disk_space", (long) AppUtils.getFreeDiskSpace(null));
                    MelreRiaActivity.this.postMessageToWeb(jSONObject);
                } catch (Exception e2) {
                    AppUtils.reportError(MelreRiaActivity.this.getApplicationContext(), e2.getMessage(), "MelreRiaActivity.java::onClientUninstallPackageResponse");
                    e2.printStackTrace();
                }
                MelreRiaActivity.this.pendingUninstallPackage = null;
                timer.cancel();
            }
        }, 1500);
    }

    private void setChannelData(String str, boolean z) {
        if (AppUtils.intentParams.has("feature_tvchannel") || z) {
            Log.i("melreria.log", "onSetChannelData " + str);
            final MelreRiaActivity melreRiaActivity = this;
            webView.post(() -> createChannel(melreRiaActivity, str));
            return;
        }
        Log.i("melreria.log", "Channel creation not allowed. Add feature_tvchannel as intent param");
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        Log.i("melreria.log", "OnActivityResult [" + i + "] resultCode: " + i2);
        if (i == 200) {
            if (i2 == -1) {
                sendBroadcast(new Intent("melreria_on_launch_package"));
                exitApp();
            }
        } else if (i == 201) {
            if (i2 == -1) {
                try {
                    ArrayList<String> stringArrayList = intent.getExtras().getStringArrayList("whitelist");
                    if (stringArrayList != null && !stringArrayList.isEmpty()) {
                        sendAppInfo(stringArrayList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (i == 202) {
            scheduleUninstallResponse();
        } else if (i == 203) {
            onAppSettingsResult();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_melreria);
        this.packageChecker = new PackageChecker(getPackageManager());
        AppUtils.attach(getApplicationContext(), this, this.packageChecker);
        AppUtils.init(getApplicationContext());
        AppUtils.clientReady = false;
        this.connectionHelper = new ConnectionHelper();
        requestAudioFocus();
        setupWebView();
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
            findViewById(R.id.offlineView).setVisibility(0);
        }
        registerNetworkReceiver();
        Log.i("melreria.log", "VERSION 202210071030");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        abandonAudioFocus();
        unregisterReceiver(this.networkReceiver);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("action", actionMap.get("CLIENT_KEY_DOWN"));
            jSONObject.put("key_code", i);
            postMessageToWeb(jSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        abandonAudioFocus();
        this.webView.onPause();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestAudioFocus();
        this.webView.onResume();
    }
}
