/*
 * Drives MainActivity through Host under Robolectric. The tests check how launch intents shape the
 * loaded client address, when a deep link starts an installer and which installer each platform
 * picks. They also check how bridge messages from the page lead to posted replies, hidden views or
 * the process exiting. Each test configures the device through Host before starting the activity,
 * because Host.start resets the app's static state but not the package manager settings made
 * earlier. An exit shows up as Host.Exit thrown on the main thread.
 */
package com.melreria.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A VIEW intent whose data URI carries the query, so the parameters reach the app as deep-link
     * query values rather than extras.
     */
    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("melreria://open?" + query));
    }

    @Test
    public void opensTheClientWithLaunchExtrasDeepLinkAndReferrer() throws Exception {
        // Set before start so the brand, model and referrer are in place while the activity starts
        // and settles.
        Host.device(new JSONObject("{brand:'Sony',model:'BRAVIA 4K',referrer:'utm_source=ad'}"));
        Host.start(MainActivity.class, link("packageName=com.game.x").putExtra("campaign", "winter"));
        // Brand and model are lowercased and encoded, the extra passes through, the packageName
        // query becomes deeplink, and the referrer's = is encoded as %3D.
        assertEquals("https://www.gameclient.example/client?id=androidunity-3.0&brand=sony&model=bravia%204k"
                + "&campaign=winter&deeplink=com.game.x&install-referrer=utm_source%3Dad", shadowOf(Host.webView()).getLastLoadedUrl());
    }

    @Test
    public void deepLinkWithLaunchOpensThePackageAtOnce() {
        Host.record();
        Host.start(MainActivity.class, link("packageName=com.game.x&launch=true"));
        // Host runs the app's own installer activity, so the store link that the installer starts
        // is logged as a second "starts" line.
        assertTrue(Host.logged("starts", "installer.googleplay.Installer", "packageName=com.game.x"));
        assertTrue(Host.logged("starts", "market://details?id=com.game.x"));
    }

    @Test
    public void deepLinkWaitsForThePageExceptOnXlHome() throws Exception {
        Host.record();
        Host.start(MainActivity.class, link("packageName=com.game.x"));
        // Without launch=true, a generic device starts no installer.
        assertFalse(Host.logged("Installer"));
        // The same link on this brand and model starts the installer without waiting for the page.
        Host.device(new JSONObject("{brand:'XLAxiata',model:'AX512'}"));
        Host.start(MainActivity.class, link("packageName=com.game.x"));
        assertTrue(Host.logged("starts", "installer.googleplay.Installer"));
    }

    @Test
    public void launchStartsAnInstalledGameAndCloses() {
        Host.installPackage("com.game.x", "1.0-1", false);
        Host.start(MainActivity.class);
        Host.record();
        // Host.Exit escapes from send, but the two "starts" lines below were logged before the
        // exit.
        assertThrows(Host.Exit.class, () -> Host.send("{action:'onLaunchApp',game_id:'com.game.x'}"));
        assertTrue(Host.logged("starts", "installer.googleplay.Installer"));
        assertTrue(Host.logged("starts", "component=com.game.x/.MainActivity"));
    }

    @Test
    public void launchPicksThePlatformInstallerAndRefusesItsOwnPackage() {
        Host.start(MainActivity.class);
        // Nothing is started for the app's own package, so launched returns null.
        assertNull(Host.launched("com.melreria.androidtv"));
        // Each following step adds one platform signal, and the later one wins: the installer
        // package over the default, the fire_tv feature over that, and the library package over
        // everything.
        assertEquals(installer.googleplay.Installer.class.getName(), Host.launched("com.game.x"));
        Host.installPackage("com.melreria.installer", "1.0-1", false);
        assertEquals(installer.remote.Installer.class.getName(), Host.launched("com.game.x"));
        shadowOf(Host.app().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertEquals(installer.amazon.Installer.class.getName(), Host.launched("com.game.x"));
        Host.installPackage("com.swisscom.android.tv.library", "1.0-1", false);
        assertEquals(installer.swisscom.Installer.class.getName(), Host.launched("com.game.x"));
    }

    @Test
    public void platformReadyHidesTheLoadingImage() {
        MainActivity activity = Host.start(MainActivity.class);
        Host.send("{action:'onUnityWebviewPlatformReady'}");
        assertEquals(View.GONE, activity.findViewById(R.id.loadingImage).getVisibility());
    }

    @Test
    public void exitMessageClosesTheApp() {
        Host.start(MainActivity.class);
        assertThrows(Host.Exit.class, () -> Host.send("{action:'client_exit_app'}"));
    }

    @Test
    public void leavingClosesTheAppExceptOnFireTvOrWhileItsInstallerRuns() {
        // A plain activity exits as soon as it is paused.
        assertThrows(Host.Exit.class, () -> Robolectric.buildActivity(MainActivity.class).setup().pause());
        Host.installPackage("com.swisscom.android.tv.library", "1.0-1", false);
        ActivityController<MainActivity> swisscom = Robolectric.buildActivity(MainActivity.class).setup();
        // A launch on this platform lets the following pause pass; the next pause, after a resume,
        // exits again.
        swisscom.get().onLaunchApp("com.game.x");
        swisscom.pause().resume();
        assertThrows(Host.Exit.class, swisscom::pause);
        shadowOf(Host.app().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        ActivityController<MainActivity> fireTv = Robolectric.buildActivity(MainActivity.class).setup();
        // With the fire_tv feature, back plus a full teardown finish the activity without
        // Host.Exit.
        fireTv.get().onBackPressed();
        fireTv.pause().stop().destroy();
        assertTrue(fireTv.get().isFinishing());
    }

    @Test
    public void postsWhichPackagesAreInstalled() throws Exception {
        Host.installPackage("com.game.a", "1.0-1", false);
        Host.start(MainActivity.class);
        Host.send("{action:'client_has_packages_installed',package_names:['com.game.a','com.game.b']}");
        // The reply lists every name asked for, true only for the installed one.
        assertEquals("{\"com.game.a\":true,\"com.game.b\":false}", Host.posted().getJSONObject("installed").toString());
    }

    @Test
    public void appInfoCarriesTheSwisscomCatalogAsWhitelistElseNone() throws Exception {
        // The catalog rows give the whitelist whether or not their package is installed; the
        // installed map is checked separately.
        Host.device(new JSONObject("{packages:[{name:'com.swisscom.android.tv.library'},{name:'com.game.a'}],"
                + "catalog:[{package_name:'com.game.a',version:'1.0-1'},{package_name:'com.game.b',version:'1.0-1'}]}"));
        Host.start(MainActivity.class);
        Host.send("{action:'client_app_info'}");
        JSONObject posted = Host.posted();
        assertEquals("swisscom", posted.getString("partner"));
        assertEquals("[\"com.game.a\",\"com.game.b\"]", posted.getJSONArray("whitelist").toString());
        assertEquals("{\"com.game.a\":true,\"com.game.b\":false}", posted.getJSONObject("installed").toString());
        // Once the library package is removed, the next request reports the default partner and an
        // empty whitelist, because the check runs for each message.
        Host.removePackage("com.swisscom.android.tv.library");
        Host.send("{action:'client_app_info'}");
        assertEquals("[]", Host.posted().getString("whitelist"));
        assertEquals("androidunity", Host.posted().getString("partner"));
    }

    @Test
    public void childReadyPostsAppInfoInstalledAndTheDeepLinkedGame() throws Exception {
        // packageName passed as an extra rather than a query still becomes the game_id of the
        // ready reply.
        Host.start(MainActivity.class, new Intent().putExtra("packageName", "com.game.x"));
        Host.send("{action:'client_on_ready',package_names:['com.game.x']}");
        JSONObject posted = Host.posted();
        assertEquals("client_on_ready", posted.getString("action"));
        assertEquals("com.game.x", posted.getString("game_id"));
        assertEquals(44, posted.getInt("app_version_code"));
        assertFalse(posted.getJSONObject("installed").getBoolean("com.game.x"));
    }

    @Test
    public void referrerRequestPostsTheReferrerBrandAndModel() throws Exception {
        Host.device(new JSONObject("{brand:'Sony',model:'BRAVIA',referrer:'utm_source=ad'}"));
        Host.start(MainActivity.class);
        Host.send("{action:'client_referrer_request'}");
        // Brand and model keep their original case here, unlike in the page address.
        assertEquals("{\"action\":\"client_referrer_request\",\"referrer\":\"utm_source=ad\",\"brand\":\"Sony\",\"model\":\"BRAVIA\"}",
                Host.posted().toString());
    }
}
