/*
 * Hosts a WebView that loads a web client and acts as its native side for launching, installing
 * and checking packages. onCreate reads a deeplinked package name from the launch URI or the
 * intent extras. It then sets up the WebView with a JavaScript bridge and loads the client URL
 * once the install referrer result arrives. Page messages arrive as JSON strings through
 * WebAppInterface and are dispatched by their "action" value in onWebViewMessage; replies go back
 * through window.postMessage with an object whose action echoes the request. Installer activities
 * are started for a result, and the intent_running and block_exit_app flags decide whether pausing
 * or exiting also ends the process.
 */
package com.melreria.androidtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import installer.swisscom.Installer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import referrer.AndroidReferrerService;

public class MainActivity extends Activity
{
    private static final String MELRERIA_BASE_URL = "https://www.gameclient.example/";
    private static final String MELRERIA_DEBUG_BASE_URL = "http://10.0.1.25:8080/";
    private static final String DEEPLINK_PARAM_NAME = "packageName";
    private static final String DEEPLINK_PARAM_LAUNCH_DIRECTLY = "launch";

    public static final String TAG = "melreria.log";
    public static final Double CLIENT_VERSION = 3.0;
    public static final String CLIENT_NAME = "androidunity";

    /**
     * When true, the next exitApp call only finishes the activity instead of ending the process;
     * exitApp resets it to false afterwards.
     */
    private Boolean block_exit_app = false;

    private static final int REQUEST_CODE_INSTALLER_COMPLETE = 200;
    private static final int REQUEST_APP_COMPLETE = 201;

    /**
     * Set while an installer activity started by onLaunchApp or requestAppData is in front, so
     * onPause keeps the process alive; onResume and onActivityResult clear it.
     */
    private Boolean intent_running = false;

    private static final Boolean IS_DEBUGGABLE = false;
    /**
     * Selects the debug host in getMelreRiaUrl; onCreate sets it to false before any URL is built.
     */
    private static Boolean USE_DEBUG_HOST = IS_DEBUGGABLE;

    /**
     * Deeplinked package name, empty when none. Because it is static it keeps its value across
     * activity instances in the same process until a non-empty URI parameter or a packageName
     * extra replaces it.
     */
    private static String argsPackageName = "";
    private WebView myWebView = null;
    /**
     * The focus request currently held, or null when none is held; requestAudioFocus and
     * releaseAudioFocus use it so focus is neither requested twice nor abandoned when not held.
     */
    private AudioFocusRequest focusRequest = null;

    // Action names exchanged with the web client
    static final Map<String, String> CLIENT_ACTION =  new HashMap<String, String>() {{
        put("LAUNCH_APP", "onLaunchApp");
        put("ON_READY", "onUnityWebviewPlatformReady");
        put("EXIT_APP", "client_exit_app");
        put("HAS_INSTALLED", "client_has_packages_installed");
        put("REQUEST_APP_INFO", "client_app_info");
        put("ON_CHILD_READY", "client_on_ready");
        put("ON_REFERRER_REQUEST", "client_referrer_request");
    }};

    /*
     * Pause Application
     *
     */
    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause()");
        super.onPause();
        releaseAudioFocus();
        myWebView.onPause();

        // On devices where isAmazonFireTV() is false, pausing ends the process. The one exception
        // is when an installer path exists (isSwissCom or hasMelreRiaInstaller) and an installer
        // activity started here is running, because the app must then survive to receive
        // onActivityResult.
        if(!isAmazonFireTV()) {
            if(!isSwissCom() && !hasMelreRiaInstaller()) {
                exitApp();
            }else if(!intent_running) {
                exitApp();
            }
        }
    }

    /*
     * Resume Application
     *
     */
    @Override
    protected void onResume()
    {
        // Cleared on every return to the foreground, so the flag covers only the time an installer
        // activity is in front and the next ordinary pause exits again.
        intent_running = false;
        super.onResume();
        requestAudioFocus();
        myWebView.onResume();
    }

    /*
     * Close Application
     *
     */
    private void exitApp()
    {
        // finish() runs first, so the activity closes even when the process is kept.
        // System.exit(0) does not return, so the reset below is reached only when block_exit_app
        // was true.
        finish();

        if(!block_exit_app) {
            Log.i(TAG, "Calling exitApp()");
            System.exit(0);
        }
        block_exit_app = false;
    }

    /*
     * Capture BACK event
     *
     */
    @Override
    public void onBackPressed()
    {
        // On Amazon Fire TV finish without killing the process
        if(isAmazonFireTV()) {
            // Sets the block so that an exitApp call reached while closing only finishes the
            // activity; super.onBackPressed still runs afterwards.
            block_exit_app = true;
            finish();
        }
        super.onBackPressed();
    }

    /*
     * Destroy Application
     *
     */
    @Override
    protected void onDestroy()
    {
        releaseAudioFocus();
        myWebView.destroy();
        super.onDestroy();
    }

    /*
     * On Create App
     *
     * @param   savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The order matters. The URI is read before the extras, so a packageName extra overrides
        // the URI value. setupWebView must run before loadMelreRia because the load callback uses
        // myWebView. processSchemeData may already call onLaunchApp here, before the page has
        // loaded.
        USE_DEBUG_HOST = false;
        requestAudioFocus();
        processSchemeData();
        processDeeplinkIntentParam();
        setupWebView();
        loadMelreRia();
    }

    /*
     * Check for scheme uri data/param
     *
     */
    private boolean processSchemeData()
    {
        // Returns true only when the URI carries a non-empty packageName query parameter; an
        // exception raised before that point is logged and yields false.
        Boolean is_handled = false;
        Intent intent = getIntent();

        try {
            Uri data = intent.getData();
            if(data != null) {
                String packageName = data.getQueryParameter(DEEPLINK_PARAM_NAME);
                String launchDirect = data.getQueryParameter(DEEPLINK_PARAM_LAUNCH_DIRECTLY);

                if(packageName != null && !packageName.isEmpty()) {
                    argsPackageName = packageName;
                    Log.i(TAG, "Data: "+data.toString());

                    // Launches without waiting for the web client when
                    // allowDirectSchemeDeeplinkLaunch() allows it or the URI has launch=true. For
                    // example, a query of ?packageName=com.a.b&launch=true starts the installer
                    // for com.a.b at once, while ?packageName=com.a.b only records the name.
                    if(allowDirectSchemeDeeplinkLaunch() || "true".equals(launchDirect)) {
                        onLaunchApp(packageName);
                    }
                    is_handled = true;
                }
            }
        }
        catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        return is_handled;
    }

    /*
     * Process Intent param data
     *
     */
    private void processDeeplinkIntentParam()
    {
        try {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // The current argsPackageName is passed as the default, so a missing extra keeps
                // the value taken from the URI while a present one replaces it.
                argsPackageName = extras.getString(DEEPLINK_PARAM_NAME, argsPackageName);
            }
        }catch (Exception e) {
            Log.i(TAG, "DEEPLINKING: "+e.getMessage());
        }
    }

    /*
     * Transforms all Intent params into query params
     *
     */
    private String getParamsAsQueryParams()
    {
        // Some Intent key names have to be renamed to what the webpage expects
        StringBuilder query_params = new StringBuilder();
        // Only packageName is renamed, to deeplink. For example, extras {packageName=com.a.b,
        // mode=tv} plus the URI query launch=true give "&deeplink=com.a.b&mode=tv&launch=true",
        // with the extras order following the Bundle key set. Each pair starts with "&" so the
        // result can follow the id parameter directly. A key present in both sources is appended
        // twice.
        Map<String, String> conversion_list = new HashMap();
        conversion_list.put(DEEPLINK_PARAM_NAME, "deeplink");

        // Get Intent params
        try {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                for(String key : extras.keySet()) {
                    if(extras.get(key) != null) {
                        String key_param = key;
                        // Non-string extras are turned into text with toString, so a boolean extra
                        // becomes "true" or "false". Values go through Uri.encode, but keys are
                        // appended unencoded.
                        String value_param = Uri.encode(extras.get(key).toString());

                        // Convert key if we have manual conversion rule
                        if(conversion_list.get(key) != null) {
                            key_param = conversion_list.get(key);
                        }
                        query_params.append("&").append(key_param).append("=").append(value_param);
                    }
                }
            }
        }catch (Exception e) {
            // An exception here stops only the extras loop; pairs already appended are kept and
            // the URI parameters below are still added.
            Log.i(TAG, "getParamsAsQueryParams: "+e.getMessage());
        }

        // Get scheme params
        Intent intent = getIntent();

        try {
            Uri data = intent.getData();
            if(data != null) {
                for(String key : data.getQueryParameterNames()) {
                    if(data.getQueryParameter(key) != null) {
                        String key_param = key;
                        String value_param = Uri.encode(data.getQueryParameter(key));

                        // Convert key if we have manual conversion rule
                        if(conversion_list.get(key) != null) {
                            key_param = conversion_list.get(key);
                        }
                        query_params.append("&").append(key_param).append("=").append(value_param);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return query_params.toString();
    }

    /*
     * Allow direct deeplink launch from scheme uri only on XL Home
     *
     */
    private boolean allowDirectSchemeDeeplinkLaunch()
    {
        return isXLHome();
    }

    /*
     * Get Main MelreRia Url
     *
     */
    private String getMelreRiaUrl()
    {
        // With brand "Brand" and model "Box 1" this builds the base URL plus
        // "client?id=androidunity-3.0&brand=brand&model=box%201", followed by the intent
        // parameters. CLIENT_VERSION 3.0 prints as "3.0", and an empty brand or model is left out.
        String url = USE_DEBUG_HOST ? MELRERIA_DEBUG_BASE_URL : MELRERIA_BASE_URL;
        url += "client?id=" + CLIENT_NAME + "-" + CLIENT_VERSION.toString();

        // Add Brand and Model
        String phone_brand = getBuildBrand();
        if(!phone_brand.isEmpty()) {
            url += "&brand=" +Uri.encode(phone_brand.toLowerCase());
        }
        String phone_model = getBuildModel();
        if(!phone_model.isEmpty()) {
            url += "&model=" +Uri.encode(phone_model.toLowerCase());
        }

        // Add extra Parameters
        url += getParamsAsQueryParams();
        return url;
    }

    /*
     * Load MelreRia Web client
     *
     */
    private void loadMelreRia()
    {
        final MainActivity activity = this;
        // The URL is built and loaded inside the callback, so the page load waits for the referrer
        // service to report its result.
        postInstallReferrer(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String url = activity.getMelreRiaUrl();
                String referrer = resultData.getString("referrer");
                if(referrer != null && !referrer.isEmpty()) {
                    try {
                        // URLEncoder applies form encoding, so a space in the referrer becomes
                        // "+", while the other parameters use Uri.encode and turn a space into
                        // "%20".
                        url += "&install-referrer=" + URLEncoder.encode(referrer, "utf-8");
                    } catch(Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                Log.i(TAG, url);
                myWebView.loadUrl(url);
            }
        });
    }

    /*
     * Clear web view
     *
     */
    private void clearWebView()
    {
        myWebView.loadUrl("about:blank");
    }

    /*
     * Setup Web view
     *
     */
    private void setupWebView()
    {
        // Remote inspection of the page content follows IS_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled(IS_DEBUGGABLE);
        myWebView = findViewById(R.id.webView);
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Returns a 1x1 bitmap filled with alpha 0, so a video without a poster shows a
                // transparent frame instead of the WebView's default poster.
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawARGB(0, 0, 0 ,0);
                return bitmap;
            }
        });
        // Setting a WebViewClient makes this WebView load navigated URLs itself instead of handing
        // them to another app.
        myWebView.setWebViewClient(new WebViewClient());
        WebSettings webView_setting = myWebView.getSettings();
        // Lets the page start media and open windows from script without a user gesture.
        // JavaScript is enabled because both the bridge and the postMessage replies depend on it.
        webView_setting.setMediaPlaybackRequiresUserGesture(false);
        webView_setting.setJavaScriptCanOpenWindowsAutomatically(true);
        webView_setting.setJavaScriptEnabled(true);

        // set user agent to identify this client
        String userAgent = myWebView.getSettings().getUserAgentString();

        // The first matching check wins, so a device that passes several checks gets one suffix.
        // The fallback appends the raw, unencoded brand and model, for example "
        // MelreRia.Brand.Box 1".
        if(isSwissCom()) {
            myWebView.getSettings().setUserAgentString(userAgent + " MelreRia.Swisscom");
        }else if(isAmazonFireTV()) {
            myWebView.getSettings().setUserAgentString(userAgent + " MelreRia.AmazonTv");
        }else if(isXLHome()) {
            myWebView.getSettings().setUserAgentString(userAgent + " MelreRia.XLHome");
        }else if(isTCL()) {
            myWebView.getSettings().setUserAgentString(userAgent + " MelreRia.TCL");
        }else {
            String brand = getBuildBrand();
            String model = getBuildModel();
            myWebView.getSettings().setUserAgentString(userAgent + " MelreRia." + brand + "." + model);
        }

        // Bridge for messages sent by the web client
        WebAppInterface webAppInterface = new WebAppInterface(this);
        // Page script reaches the app as window.Unity.call(json); WebAppInterface forwards each
        // call to the listener below, which hands the string to onWebViewMessage.
        myWebView.addJavascriptInterface(webAppInterface, "Unity");
        final MainActivity activity = this;
        webAppInterface.setListener(new CustomEventListener() {
            @Override
            public void onCall(String message) {
                activity.onWebViewMessage(message, activity, myWebView);
            }
        });
    }

    /*
     * Hide loading before app is visible
     *
     */
    private void hideLoading(Context c)
    {
        ImageView loading_image = this.findViewById(R.id.loadingImage);
        loading_image.setVisibility(View.GONE);
    }

    /*
     * WebView Message Event Handler
     *
     */
    private void onWebViewMessage(String message, MainActivity activity, WebView webView)
    {
        try{
            // Each message must be a JSON object with a string "action". Non-JSON input or a
            // missing action throws and is only logged, and an action that matches no
            // CLIENT_ACTION value is ignored. For example,
            // {"action":"onLaunchApp","game_id":"com.a.b"} calls onLaunchApp("com.a.b").
            JSONObject obj = new JSONObject(message);
            String c_action = obj.getString("action");

            Log.e(TAG, "onWebViewMsg: "+obj.toString());

            if(c_action.equals(CLIENT_ACTION.get("LAUNCH_APP"))) {
                activity.onLaunchApp(obj.getString("game_id"));
            }else if(c_action.equals(CLIENT_ACTION.get("ON_READY"))) {
                activity.hideLoading(activity);
            }else if(c_action.equals(CLIENT_ACTION.get("EXIT_APP"))) {
                activity.exitApp();
            }else if(c_action.equals(CLIENT_ACTION.get("HAS_INSTALLED"))) {
                activity.onInstalledGamesRequest(obj, activity);
            }else if(c_action.equals(CLIENT_ACTION.get("REQUEST_APP_INFO"))) {
                activity.requestAppData();
            }else if(c_action.equals(CLIENT_ACTION.get("ON_CHILD_READY"))) {
                activity.onChildReady(obj);
            }else if(c_action.equals(CLIENT_ACTION.get("ON_REFERRER_REQUEST"))) {
                // Passing null makes postInstallReferrer send the referrer to the page as a
                // message instead of to a receiver.
                activity.postInstallReferrer(null);
            }
        } catch(Exception e){
            Log.e("melreria", e.getMessage());
        }
    }

    /*
     * Post Create
     *
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    /*
     * When webpage loaded
     *
     * @param   json_data
     */
    private void onChildReady(JSONObject json_data)
    {
        final MainActivity activity = this;
        // JavaScript bridge calls arrive off the UI thread, so the reply is posted to the
        // WebView's thread before loadUrl is used.
        myWebView.post(new Runnable() {
            public void run() {
                try {
                    JSONObject obj = activity.getAppInfoObject();
                    // The reply combines the getAppInfoObject fields with the echoed action.
                    // game_id is added only when a deeplink package is known, and installed
                    // (package name to boolean) only when package_names is non-empty. If the
                    // request lacks package_names, the code throws inside run and no reply is
                    // sent.
                    obj.put("action", CLIENT_ACTION.get("ON_CHILD_READY"));

                    // Add Deeplink Id if set
                    if(!argsPackageName.isEmpty()) {
                        obj.put("game_id", argsPackageName);
                    }

                    JSONArray packages_list = json_data.getJSONArray("package_names");
                    if(packages_list.length() > 0) {
                        obj.put("installed", activity.hasPackagesInstalled(packages_list));
                    }
                    // The object is embedded as a JavaScript literal and posted with target origin
                    // '*', so the page receives it as a message event.
                    myWebView.loadUrl("javascript:window.postMessage(" + obj.toString() + ", '*')");
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /*
     * Get App Info
     *
     */
    private JSONObject getAppInfoObject()
    {
        // A failing put is logged and the partially filled object is still returned, so callers
        // never get null. The partner field calls getPartnerName, which queries the package
        // manager on each call.
        JSONObject obj = new JSONObject();
        try {
            obj.put("messenger", "android-unity");
            obj.put("partner", getPartnerName());
            obj.put("client_version", CLIENT_VERSION);
            obj.put("deeplink_id", argsPackageName);
            obj.put("is_debug", IS_DEBUGGABLE);
            obj.put("app_version_name", "1.7.6");
            obj.put("app_version_code", 44);
            obj.put("build_brand", getBuildBrand());
            obj.put("build_model", getBuildModel());
        } catch(Exception e) {
            Log.e("melreria", e.getMessage());
        }
        return obj;
    }

    /*
     * Get Installed packages
     *
     * @param   json_data
     * @param   activity
     */
    private void onInstalledGamesRequest(JSONObject json_data, final MainActivity activity)
    {
        try {
            final JSONArray packages_list = json_data.getJSONArray("package_names");
            // An empty package_names list produces no reply. A missing key throws and is swallowed
            // by the empty catch below, so that case sends no reply either.
            if (packages_list.length() == 0) {
                return;
            }
            myWebView.post(new Runnable() {
                public void run() {
                    // For example, ["com.a","com.b"] with only com.a installed gives installed
                    // {"com.a":true,"com.b":false}.
                    JSONObject has_installed = activity.hasPackagesInstalled(packages_list);

                    JSONObject obj = new JSONObject();
                    try{
                        obj.put("action", CLIENT_ACTION.get("HAS_INSTALLED"));
                        obj.put("installed", has_installed);
                        myWebView.loadUrl("javascript:window.postMessage(" + obj.toString() + ", '*')");
                    } catch(Exception e) {
                        Log.e("melreria", e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /*
     * When data received send it back to the webview
     *
     * @param   packages_list
     */
    private void onAppDataReceived(final ArrayList<String> packages_list)
    {
        final MainActivity activity = this;
        Log.i(TAG, "onAppDataReceived: "+packages_list.toString());

        myWebView.post(new Runnable() {
            public void run() {

                JSONObject obj = activity.getAppInfoObject();
                try{
                    // The list is copied into a JSONArray so the same array serves as the
                    // whitelist and as input to hasPackagesInstalled. The empty list passed by
                    // requestAppData still yields a reply with an empty whitelist and installed
                    // {}.
                    JSONArray package_names_json_array = new JSONArray();

                    for (Integer i = 0; i < packages_list.size(); i++) {
                        package_names_json_array.put(packages_list.get(i));
                    }
                    JSONObject installed = activity.hasPackagesInstalled(package_names_json_array);

                    obj.put("action", CLIENT_ACTION.get("REQUEST_APP_INFO"));
                    obj.put("whitelist", package_names_json_array);
                    obj.put("installed", installed);
                    Log.i(TAG, "AppInfo: "+obj.toString());
                    myWebView.loadUrl("javascript:window.postMessage(" + obj.toString() + ", '*')");
                } catch(Exception e) {
                    Log.e("melreria", e.getMessage());
                }
            }
        });
    }

    /*
     * Callback when subscreen closed
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity clears the flag, whatever its request code or result.
        intent_running = false;
        Log.i(TAG, "onActivityResult: "+resultCode+" Code:"+requestCode);

        // A successful installer run ends the app through exitApp, and any other result leaves it
        // running. For the whitelist request, missing data, extras or list throw and are only
        // logged, and an empty list sends no reply.
        if(requestCode == REQUEST_CODE_INSTALLER_COMPLETE) {
            if(resultCode == Activity.RESULT_OK){ // OK
                exitApp();
            }
        } else if(requestCode == REQUEST_APP_COMPLETE) {
            if(resultCode == Activity.RESULT_OK){ // OK
                try {
                    Bundle extras = data.getExtras();
                    ArrayList<String> packages_list = extras.getStringArrayList("whitelist");
                    if (!packages_list.isEmpty()) {
                        onAppDataReceived(packages_list);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /*
     * Launch App by package name
     *
     * @param   packageName
     */
    public void onLaunchApp(String packageName)
    {
        // Null or empty names are ignored without any reply to the page.
        if(packageName != null && !packageName.isEmpty()) {

            // The running app's own package is refused, so the installer is never started for this
            // client itself.
            if(packageName.equals(getApplicationContext().getPackageName())) {
                Log.w(TAG, "Refused to open package: " + packageName);
                return;
            }

            Log.i(TAG, "Open or install package: " + packageName);
            Intent installer_intent = null;
            // The first matching check picks the installer: isSwissCom, then isAmazonFireTV, then
            // hasMelreRiaInstaller, and otherwise installer.googleplay.Installer. Every branch
            // receives the same action and packageName extras.
            if (isSwissCom()) {
                installer_intent = new Intent(getApplicationContext(), Installer.class);
            } else if (isAmazonFireTV()) {
                installer_intent = new Intent(this, installer.amazon.Installer.class);
            } else if(hasMelreRiaInstaller()) {
                installer_intent = new Intent(this, installer.remote.Installer.class);
            } else {
                installer_intent = new Intent(this, installer.googleplay.Installer.class);
            }

            installer_intent.putExtra("action", "open");
            installer_intent.putExtra("packageName", packageName);
            // Set before starting, so the onPause caused by the new activity sees it and does not
            // end the process when an installer path exists.
            intent_running = true;
            startActivityForResult(installer_intent, REQUEST_CODE_INSTALLER_COMPLETE);
        }
    }

    /*
     * Request Data from Installer
     *
     */
    private void requestAppData()
    {
        Intent installer_intent = null;
        // Only isSwissCom() devices get an installer that returns a whitelist; on other devices
        // the page receives an immediate reply built from an empty list.
        if(isSwissCom()) {
            installer_intent = new Intent(getApplicationContext(), Installer.class);
        }

        if(installer_intent != null) {
            installer_intent.putExtra("requestWhitelist", true);
            intent_running = true;
            startActivityForResult(installer_intent, REQUEST_APP_COMPLETE);
        }else {
            onAppDataReceived(new ArrayList<>());
            Log.i(TAG, "requestAppData: has no intent to start");
        }
    }

    /*
     * Check for installed packages on current device
     *
     * @param   package_name
     */
    private boolean hasPackageInstalled(String package_name)
    {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is mapped to false; flags 0 requests no extra package details.
            getPackageManager().getPackageInfo(package_name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*
     * Check for installed packages on current device
     *
     * @param   packages_list
     */
    private JSONObject hasPackagesInstalled(JSONArray packages_list)
    {
        JSONObject installed = new JSONObject();
        // Each entry is converted with toString, so a non-string entry such as a number is looked
        // up by its text. A failing entry is logged and skipped, and duplicate names collapse into
        // one key.
        for (Integer i = 0; i < packages_list.length(); i++) {
            try {
                Object package_name = packages_list.get(i);
                Boolean is_installed = hasPackageInstalled(package_name.toString());
                installed.put(package_name.toString(), is_installed);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return installed;
    }

    /*
     * Check for SwissCom TV device
     *
     */
    private Boolean isSwissCom()
    {
        // Detected by whether a library package is installed, so each call queries the package
        // manager.
        return hasPackageInstalled("com.swisscom.android.tv.library");
    }

    /*
     * Check for MelreRia Installer
     *
     */
    private Boolean hasMelreRiaInstaller()
    {
        return hasPackageInstalled(installer.remote.Installer.MELRERIA_INSTALLER_PACKAGE_NAME);
    }

    /*
     * Check for AmazonTV device
     *
     */
    private Boolean isAmazonFireTV()
    {
        // Detected by a system feature flag, unlike isXLHome and isTCL, which compare Build
        // fields.
        return getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /*
     * Check for XL Home Box
     *
     */
    private boolean isXLHome()
    {
        // Both brand and model must match exactly, including case.
        return (Build.BRAND.equals("XLAxiata") && Build.MODEL.equals("AX512"));
    }

    /*
     * Check for TCL Brand
     *
     */
    private boolean isTCL()
    {
        return (Build.BRAND.equals("TCL"));
    }

    /*
     * Returns the brand of the build
     *
     */
    private String getBuildBrand()
    {
        return Build.BRAND;
    }

    /*
     * Returns the model of the device
     *
     */
    private String getBuildModel()
    {
        return Build.MODEL;
    }

    /*
     * Returns the partner name
     *
     */
    public String getPartnerName()
    {
        // The order differs from the user-agent checks in setupWebView: here isXLHome is tested
        // before isAmazonFireTV, and TCL devices fall through to the default "androidunity".
        String partner = "androidunity";

        if(isSwissCom() == true) {
            partner = "swisscom";
        } else if(isXLHome() == true) {
            partner = "xlhome";
        } else if(isAmazonFireTV() == true) {
            partner = "amazonfiretv";
        }
        return partner;
    }

    /*
     * Request Audio Focus
     *
     */
    private void requestAudioFocus()
    {
        // AudioFocusRequest exists only from API 26, so older versions neither request nor release
        // focus. The early return keeps a held request from being repeated when onCreate is
        // followed by onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null)
                return;
            int usage = AudioAttributes.USAGE_ASSISTANT;
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            Log.d(TAG, "requesting audio focus");
            if (audioManager != null) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                // Asks for transient exclusive focus, meaning other apps are expected to stay
                // silent while this app holds it.
                focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                                .setAudioAttributes(playbackAttributes)
                                .build();
                int focusGranted = audioManager.requestAudioFocus(focusRequest);
                // Only a failed request clears focusRequest, so the next onResume tries again.
                if (focusGranted == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    focusRequest = null;
                }
            }
        }
    }

    /*
     * Release Audio Focus
     *
     */
    private void releaseAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                Log.i(TAG, "No audio focus to abandon");
                return;
            }
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                Log.d(TAG, "abandoning audio focus");
                // The field is cleared only after focus is abandoned, so requestAudioFocus builds
                // a fresh request on the next resume; if no AudioManager is returned, the old
                // request stays held.
                audioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            }
        }
    }

    /*
     * Request install referrer; passed to the given receiver or posted to the web client
     *
     * @param   resultReceiver
     */
    public void postInstallReferrer(ResultReceiver resultReceiver)
    {
        final MainActivity activity = this;
        AndroidReferrerService referrer = new AndroidReferrerService();

        // A non-null receiver gets the raw result, which is how loadMelreRia builds its URL. With
        // null, the referrer is sent to the page as an ON_REFERRER_REQUEST message with brand and
        // model, and nothing is sent when the referrer is null or empty.
        if(resultReceiver != null) {
            referrer.getReferrer(this, resultReceiver);
        } else {
            referrer.getReferrer(this, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    final String referrer = resultData.getString("referrer");

                    if (referrer != null && !referrer.isEmpty()) {
                        try {
                            final JSONObject result_obj = new JSONObject();
                            result_obj.put("action", CLIENT_ACTION.get("ON_REFERRER_REQUEST"));
                            result_obj.put("referrer", referrer);
                            result_obj.put("brand", activity.getBuildBrand());
                            result_obj.put("model", activity.getBuildModel());

                            // A ResultReceiver with a null handler runs onReceiveResult on
                            // whichever thread sends the result, so the WebView call is posted to
                            // the WebView's own thread.
                            myWebView.post(new Runnable() {
                                public void run() {
                                    Log.i(TAG, CLIENT_ACTION.get("ON_REFERRER_REQUEST"));
                                    Log.i(TAG, referrer);
                                    myWebView.loadUrl("javascript:window.postMessage(" + result_obj.toString() + ", '*')");
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            });
        }
    }
}
