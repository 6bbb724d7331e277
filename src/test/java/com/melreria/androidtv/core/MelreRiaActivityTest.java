/*
 * Exercises MelreRiaActivity as host of the client web page: the page URL and intro, launch
 * extras, connectivity changes and the JSON page messages it answers. Messages go in with
 * Host.send, and the answers are read back with Host.posted. Activity starts are checked by
 * calling Host.record before the action and Host.logged after it. A message that closes the app
 * surfaces as Host.Exit thrown from send.
 */
package com.melreria.androidtv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.melreria.androidtv.Host;
import com.melreria.androidtv.R;

import java.util.List;

import o.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MelreRiaActivityTest {

    /**
     * Action of the newest broadcast the application sent. It throws when none was sent, because
     * the index would be -1.
     */
    private static String lastBroadcast() {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /**
     * Delivers CONNECTIVITY_ACTION as the system would, then settles so the activity has reacted
     * before the asserts.
     */
    private static void network(boolean online) {
        Host.online(online);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
    }

    @Test
    public void opensTheIntroAndTheClientPage() {
        Host.start(MelreRiaActivity.class);
        // brand and model are both robolectric, Robolectric's default Build values.
        assertEquals("https://www.gameportal.example/client?source-package-id=com.melreria.androidtv&brand=robolectric&model=robolectric",
                shadowOf(Host.webView()).getLastLoadedUrl());
        assertTrue(Host.front() instanceof IntroVideoActivity);
    }

    @Test
    public void launchParametersShapeTheStart() {
        // The url extra replaces the base address and the same query is still appended. The
        // skip-intro extra keeps the root in front, the userAgent extra is URL-decoded
        // ("Living%20Room" becomes "Living Room"), and the Unity API extra leaves no bridge.
        Host.start(MelreRiaActivity.class, new Intent().putExtra("url", "https://www.gameportal.example/beta")
                .putExtra("feature_skip_intro_video", "1").putExtra("userAgent", "Living%20Room").putExtra("feature_disable_unity_api", "1"));
        assertEquals("https://www.gameportal.example/beta?source-package-id=com.melreria.androidtv&brand=robolectric&model=robolectric",
                shadowOf(Host.webView()).getLastLoadedUrl());
        assertSame(Host.root(), Host.front());
        assertEquals("Living Room", Host.webView().getSettings().getUserAgentString());
        assertNull(Host.bridge());
        // A deep link naming a package also starts without the intro.
        Host.start(MelreRiaActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gameportal://?packageName=com.game.x")));
        assertSame(Host.root(), Host.front());
    }

    @Test
    public void followsTheNetworkFromAnOfflineStart() {
        network(false);
        MelreRiaActivity activity = Host.start(MelreRiaActivity.class);
        // Offline at start: the offline view shows and nothing loads until the network returns.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineView).getVisibility());
        assertNull(shadowOf(Host.webView()).getLastLoadedUrl());
        network(true);
        assertEquals(View.GONE, activity.findViewById(R.id.offlineView).getVisibility());
        assertTrue(shadowOf(Host.webView()).getLastLoadedUrl().startsWith("https://www.gameportal.example/client?"));
        // Going offline with the page already loaded shows the offline message as a toast.
        network(false);
        assertEquals(activity.getString(R.string.offline_message), ShadowToast.getTextOfLatestToast());
        network(true);
        // The reset ensures the next assertion sees only a toast caused by the page error; -2 is
        // WebViewClient.ERROR_HOST_LOOKUP.
        ShadowToast.reset();
        shadowOf(Host.webView()).getWebViewClient().onReceivedError(Host.webView(), -2, "failed", "https://www.gameportal.example/client");
        Host.settle();
        assertEquals(activity.getString(R.string.offline_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchRunsTheStoreInstallerAndClosesOnSuccess() {
        Host.installPackage("com.game.x", "1.0-1", false);
        Host.start(MelreRiaActivity.class);
        Host.record();
        // After starting the installer the app closes, so send throws Host.Exit; record ran first
        // so the start is logged.
        assertThrows(Host.Exit.class, () -> Host.send("{action:'onLaunchApp',game_id:'com.game.x'}"));
        assertTrue(Host.logged("starts", "core.installer.googleplay.Installer", "packageName=com.game.x"));
        assertEquals("melreria_on_launch_package", lastBroadcast());
    }

    @Test
    public void launchPicksThePlatformInstaller() {
        Host.start(MelreRiaActivity.class);
        // No installer is named for the app's own package.
        assertNull(Host.launched("com.melreria.androidtv"));
        // Each added condition overrides the earlier ones: the useestore package, then the Fire TV
        // feature, then the swisscom package, which wins over both.
        Host.installPackage("id.co.melon.useetvappsstore", "1.0-1", false);
        assertEquals(com.melreria.androidtv.core.installer.useestore.Installer.class.getName(), Host.launched("com.game.x"));
        shadowOf(Host.app().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertEquals(com.melreria.androidtv.core.installer.amazon.Installer.class.getName(), Host.launched("com.game.x"));
        Host.installPackage("com.swisscom.android.tv.library", "1.0-1", false);
        assertEquals(com.melreria.androidtv.core.installer.swisscom.Installer.class.getName(), Host.launched("com.game.x"));
    }

    @Test
    public void platformReadyBroadcastsAndMarksTheClientReady() {
        Host.start(MelreRiaActivity.class);
        Host.send("{action:'onUnityWebviewPlatformReady'}");
        assertEquals("melreria_on_client_ready", lastBroadcast());
        // This is the same flag IntroVideoActivity checks when its video ends.
        assertTrue(AppUtils.clientReady);
    }

    @Test
    public void exitMessageClosesTheApp() {
        Host.start(MelreRiaActivity.class);
        assertThrows(Host.Exit.class, () -> Host.send("{action:'client_exit_app'}"));
    }

    @Test
    public void referrerRequestPostsTheReferrerBrandAndModel() throws Exception {
        Host.device(new JSONObject("{brand:'Sony',model:'BRAVIA',referrer:'utm_source=ad'}"));
        Host.start(MelreRiaActivity.class);
        Host.send("{action:'client_referrer_request'}");
        // The answer echoes the action, then adds referrer, brand and model in that order; the
        // string comparison depends on the order.
        assertEquals("{\"action\":\"client_referrer_request\",\"referrer\":\"utm_source=ad\",\"brand\":\"Sony\",\"model\":\"BRAVIA\"}",
                Host.posted().toString());
    }

    @Test
    public void appInfoCarriesTheSwisscomCatalogAsWhitelist() throws Exception {
        // The swisscom library among installed packages sets partner swisscom. The whitelist lists
        // the catalog names in catalog order, and installed marks com.game.a true because it is in
        // packages.
        Host.device(new JSONObject("{packages:[{name:'com.swisscom.android.tv.library'},{name:'com.game.a'}],"
                + "catalog:[{package_name:'com.game.a',version:'1.0-1'},{package_name:'com.game.b',version:'1.0-1'}]}"));
        Host.start(MelreRiaActivity.class);
        Host.send("{action:'client_app_info'}");
        JSONObject posted = Host.posted();
        assertEquals("client_app_info", posted.getString("action"));
        assertEquals("swisscom", posted.getString("partner"));
        assertEquals("[\"com.game.a\",\"com.game.b\"]", posted.getJSONArray("whitelist").toString());
        assertEquals("{\"com.game.a\":true,\"com.game.b\":false}", posted.getJSONObject("installed").toString());
    }

    @Test
    public void postsInstalledPackagesAndFreeSpace() throws Exception {
        Host.device(new JSONObject("{free_bytes:8192,packages:[{name:'com.game.a'}]}"));
        Host.start(MelreRiaActivity.class);
        Host.send("{action:'client_has_packages_installed',package_names:['com.game.a','com.game.b']}");
        // free_bytes 8192 appears as disk_space 8192, and installed answers each requested name.
        assertEquals("{\"action\":\"client_has_packages_installed\",\"installed\":{\"com.game.a\":true,\"com.game.b\":false},\"disk_space\":8192}",
                Host.posted().toString());
    }

    @Test
    public void childReadyPostsTheBaseMessageTheDeepLinkedGameAndInstalled() throws Exception {
        // The deep-linked packageName comes back as game_id in the ready answer.
        Host.start(MelreRiaActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gameportal://?packageName=com.game.x")));
        Host.send("{action:'client_on_ready',package_names:['com.game.x']}");
        JSONObject posted = Host.posted();
        assertEquals("android-unity", posted.getString("messenger"));
        assertEquals("com.game.x", posted.getString("game_id"));
        assertFalse(posted.getJSONObject("installed").getBoolean("com.game.x"));
    }

    @Test
    public void postsFreeSpace() throws Exception {
        Host.device(new JSONObject("{free_bytes:40960}"));
        Host.start(MelreRiaActivity.class);
        Host.send("{action:'client_free_space'}");
        assertEquals("{\"action\":\"client_free_space\",\"disk_space\":40960}", Host.posted().toString());
    }

    @Test
    public void uninstallHandsTheSystemUninstallerThePackageAndPostsTheOutcome() throws Exception {
        Host.installPackage("com.game.x", "1.0-1", false);
        Host.start(MelreRiaActivity.class);
        Host.record();
        Host.send("{action:'client_uninstall_package',id:'com.game.x'}");
        assertTrue(Host.logged("starts", "action=android.intent.action.DELETE", "package:com.game.x"));
        // The answer arrives later, so the test polls until the web view's last loaded URL carries
        // it.
        Host.await(() -> shadowOf(Host.webView()).getLastLoadedUrl().contains("client_uninstall_package"));
        assertEquals("{\"action\":\"client_uninstall_package\",\"id\":\"com.game.x\",\"success\":false,\"disk_space\":0}", Host.posted().toString());
        // With a Swisscom device whose catalog holds the game, removal goes through the swisscom
        // Installer with action=remove and reports success true.
        Host.device(new JSONObject("{packages:[{name:'com.swisscom.android.tv.library'}],catalog:[{package_name:'com.game.x',version:'1.0-1'}]}"));
        Host.send("{action:'client_uninstall_package',id:'com.game.x'}");
        assertTrue(Host.logged("starts", "core.installer.swisscom.Installer", "action=remove", "packageName=com.game.x"));
        Host.await(() -> shadowOf(Host.webView()).getLastLoadedUrl().contains("\"success\":true"));
        assertTrue(Host.posted().getBoolean("success"));
    }

    @Test
    public void appSettingsPostFreeSpaceAndInstalledOnReturn() throws Exception {
        Host.start(MelreRiaActivity.class);
        Host.record();
        Host.send("{action:'client_open_app_settings',package_names:['com.game.a']}");
        assertTrue(Host.logged("starts", "android.settings.MANAGE_APPLICATIONS_SETTINGS"));
        assertEquals("{\"action\":\"client_open_app_settings\",\"disk_space\":0,\"installed\":{\"com.game.a\":false}}", Host.posted().toString());
    }

    @Test
    public void opensTheUnknownSourcesSettings() {
        Host.start(MelreRiaActivity.class);
        Host.record();
        Host.send("{action:'client_open_unknown_sources_settings'}");
        assertTrue(Host.logged("starts", "android.settings.MANAGE_UNKNOWN_APP_SOURCES"));
    }

    @Test
    public void tellsWhetherAPackageIsMelreRiasRememberingTheAnswerUntilExpired() throws Exception {
        // The third argument marks a package as the publisher's own; true here, false for the
        // other.
        Host.installPackage("com.game.own", "1.0-1", true);
        Host.installPackage("com.game.other", "1.0-1", false);
        Host.start(MelreRiaActivity.class);
        Host.send("{action:'client_is_melreria_package',package_id:'com.game.own',expire_cache:false}");
        assertEquals("{\"action\":\"client_is_melreria_package\",\"package_id\":\"com.game.own\",\"is_package\":true}", Host.posted().toString());
        Host.send("{action:'client_is_melreria_package',package_id:'com.game.other',expire_cache:false}");
        assertFalse(Host.posted().getBoolean("is_package"));
        // After removal the remembered true is still answered until expire_cache:true forces a new
        // check.
        Host.removePackage("com.game.own");
        Host.send("{action:'client_is_melreria_package',package_id:'com.game.own',expire_cache:false}");
        assertTrue(Host.posted().getBoolean("is_package"));
        Host.send("{action:'client_is_melreria_package',package_id:'com.game.own',expire_cache:true}");
        assertFalse(Host.posted().getBoolean("is_package"));
    }

    @Test
    public void remoteKeysArePostedToThePage() throws Exception {
        Host.start(MelreRiaActivity.class);
        Host.root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Host.settle();
        // 21 is KEYCODE_DPAD_LEFT, posted as the plain number.
        assertEquals("{\"action\":\"client_key_down\",\"key_code\":21}", Host.posted().toString());
    }
}
