/*
 * Exercises the store installer activities in both packages, the core ones under
 * com.melreria.androidtv.core.installer and the older ones under installer, plus the remote one.
 * Each is started with a packageName extra through the open helper. Every run checks two things:
 * the result code the activity sets, and the intents Host logged as started, which show which
 * store, web page or app it opened. Packages are installed through Host.installPackage, so a
 * test's outcome can depend on what it installed before opening.
 */
package installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melreria.androidtv.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store installers of both generations and the remote one. */
@RunWith(RobolectricTestRunner.class)
public class InstallersTest {

    private static int open(Class<? extends Activity> installer, String packageName) {
        Host.record();
        // With a null packageName the intent carries no packageName extra at all, so the tests
        // cover a missing name separately from an empty one.
        Intent intent = packageName == null ? new Intent() : new Intent().putExtra("packageName", packageName);
        // The code is read from the activity that Host.start returns, so an installer that ends by
        // throwing Host.Exit never reaches this read (see the older Amazon test).
        return shadowOf(Host.start(installer, intent)).getResultCode();
    }

    @Test
    public void coreGooglePlayLaunchesAnInstalledPackageElseOpensPlayStore() {
        // com.game.a is installed at 1.0-1, so the core Google Play installer launches its
        // MainActivity with RESULT_OK instead of opening a store.
        Host.installPackage("com.game.a", "1.0-1", false);
        assertEquals(Activity.RESULT_OK, open(com.melreria.androidtv.core.installer.googleplay.Installer.class, "com.game.a"));
        assertTrue(Host.logged("starts", "component=com.game.a/.MainActivity"));
        assertEquals(Activity.RESULT_CANCELED, open(com.melreria.androidtv.core.installer.googleplay.Installer.class, "com.game.b"));
        assertTrue(Host.logged("starts", "market://details?id=com.game.b", "package=com.android.vending"));
    }

    @Test
    public void coreAmazonOpensTheAmazonAppstore() {
        assertEquals(Activity.RESULT_CANCELED, open(com.melreria.androidtv.core.installer.amazon.Installer.class, "com.game.b"));
        assertTrue(Host.logged("starts", "amzn://apps/android?p=com.game.b"));
    }

    @Test
    public void useeStoreOpensTheUseeStoreOrAptoide() {
        assertEquals(Activity.RESULT_CANCELED, open(com.melreria.androidtv.core.installer.useestore.Installer.class, "com.game.b"));
        assertTrue(Host.logged("starts", "useestore://detail?id=com.game.b"));
        Host.installPackage("cm.aptoidetv.pt.useeapps", "1.0-1", false);
        open(com.melreria.androidtv.core.installer.useestore.Installer.class, "com.game.b");
        assertTrue(Host.logged("starts", "market://cm.aptoidetv.pt.useeapps/appview?package=com.game.b"));
    }

    @Test
    public void googlePlayOpensPlayStore() {
        // Only the store branch of the older Google Play installer is checked, since nothing is
        // installed first.
        assertEquals(Activity.RESULT_CANCELED, open(installer.googleplay.Installer.class, "com.game.b"));
        assertTrue(Host.logged("starts", "market://details?id=com.game.b", "package=com.android.vending"));
    }

    @Test
    public void amazonOpensTheAmazonStoreOrClosesWithTheOpenedApp() {
        assertEquals(Activity.RESULT_CANCELED, open(installer.amazon.Installer.class, "com.game.b"));
        assertTrue(Host.logged("starts", "http://www.amazon.com/gp/mas/dl/android?p=com.game.b&showAll=1"));
        Host.installPackage("com.game.a", "1.0-1", false);
        // For an installed package the older Amazon installer sets no result code; the run ends
        // with Host.Exit, which assertThrows expects.
        assertThrows(Host.Exit.class, () -> open(installer.amazon.Installer.class, "com.game.a"));
    }

    @Test
    public void remoteHandsThePackageToTheInstallerAppAndPassesItsResultBack() {
        // Built with buildActivity and setup() rather than the open helper, so that the intent it
        // starts can be read and a result can be fed back to it.
        Activity remote = Robolectric.buildActivity(installer.remote.Installer.class, new Intent().putExtra("packageName", "com.game.b")).setup().get();
        Intent started = shadowOf(remote).getNextStartedActivity();
        assertEquals("com.melreria.installer/com.melreria.installer.MainActivity", started.getComponent().flattenToString());
        assertEquals("com.game.b", started.getStringExtra("packageName"));
        // FLAG_ACTIVITY_NEW_TASK must stay clear: Android cancels the result of an activity
        // started for a result into a new task at once, so the installer app's answer would never
        // come back.
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Simulates the installer app answering RESULT_OK; the remote installer must copy that
        // code into its own result and finish.
        shadowOf(remote).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(remote).getResultCode());
        assertTrue(remote.isFinishing());
        // Through the open helper nothing answers the started installer app, so the code read is
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, open(installer.remote.Installer.class, "com.game.b"));
    }

    @Test
    public void anEmptyOrMissingPackageNameCancels() {
        // Four installers are checked in one loop. Each is opened first with an empty name, after
        // which the front activity must be finishing, and then with no extra at all; both runs
        // must cancel.
        for (Class<? extends Activity> installer : List.of(com.melreria.androidtv.core.installer.googleplay.Installer.class,
                com.melreria.androidtv.core.installer.amazon.Installer.class, com.melreria.androidtv.core.installer.useestore.Installer.class,
                installer.googleplay.Installer.class)) {
            assertEquals(installer.getName(), Activity.RESULT_CANCELED, open(installer, ""));
            assertTrue(Host.front().isFinishing());
            assertEquals(installer.getName(), Activity.RESULT_CANCELED, open(installer, null));
        }
        // The older Amazon installer is checked only with an empty name, and the remote one only
        // with a missing name.
        assertEquals(Activity.RESULT_CANCELED, open(installer.amazon.Installer.class, ""));
        assertEquals(Activity.RESULT_CANCELED, open(installer.remote.Installer.class, null));
    }

    @Test
    public void withoutTheStoreAppTheStorePageOpensOnTheWeb() {
        // After Host.browser() each store link is expected to open as a web page; the asserted
        // URLs give the mapping for each installer.
        Host.browser();
        open(com.melreria.androidtv.core.installer.googleplay.Installer.class, "com.game.b");
        assertTrue(Host.logged("starts", "https://play.google.com/store/apps/details?id=com.game.b"));
        open(com.melreria.androidtv.core.installer.amazon.Installer.class, "com.game.b");
        assertTrue(Host.logged("starts", "http://www.amazon.com/gp/mas/dl/android?p=com.game.b&showAll=1"));
        open(com.melreria.androidtv.core.installer.useestore.Installer.class, "com.game.b");
        // The useestore installer falls back to the Google Play web page, not to a page of its own
        // store.
        assertTrue(Host.logged("starts", "https://play.google.com/store/apps/details?id=com.game.b"));
        open(installer.googleplay.Installer.class, "com.game.b");
        assertTrue(Host.logged("starts", "https://play.google.com/store/apps/details?id=com.game.b"));
    }
}
