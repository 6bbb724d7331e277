/*
 * Drives the older and the core installers under the swisscom packages against a simulated TV box
 * whose apps service logs each INSTALL_APP, UNINSTALL_APP and START_APP request. Each scenario
 * first calls box to reset the device: it removes com.game.a, clears the saved-games preferences
 * that the installers and the tests share, and sets the catalog and installed games through
 * Host.device and Host.installPackage. The installer is then started through run, where a null
 * return means it closed the app through Host.Exit rather than setting a result code. Most tests
 * loop over INSTALLERS, so both generations must behave alike.
 */
package installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.melreria.androidtv.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Both generations of the Swisscom installer, through the box's apps service. */
@RunWith(RobolectricTestRunner.class)
public class SwisscomInstallersTest {

    /**
     * The older installer comes first. Looped tests call box on each pass, so com.game.a and the
     * saved list are reset before the second installer runs.
     */
    private static final List<Class<? extends Activity>> INSTALLERS =
            List.of(installer.swisscom.Installer.class, com.melreria.androidtv.core.installer.swisscom.Installer.class);

    /** A Swisscom box with a fresh installer list, the given catalog and the given games installed. */
    private static void box(String catalog, String... installed) throws Exception {
        // Looped tests install com.game.a in their first pass, so it is removed here; other
        // installed games are left in place.
        Host.removePackage("com.game.a");
        saved().edit().clear().commit();
        // The box is given as JSON: the com.swisscom.android.tv.library package plus the caller's
        // catalog, an array of package_name and version objects, where "[]" means an empty
        // catalog.
        Host.device(new JSONObject("{packages:[{name:'com.swisscom.android.tv.library'}],catalog:" + catalog + "}"));
        for (String game : installed) {
            // Each entry is "package:version", split on ':', so "com.game.a:2.0-5" installs
            // com.game.a at 2.0-5; an entry without ':' throws ArrayIndexOutOfBoundsException.
            Host.installPackage(game.split(":")[0], game.split(":")[1], false);
        }
    }

    private static SharedPreferences saved() {
        // The installers record the games they install in this file (see the contains check and
        // the eviction test), so the tests read and seed it directly; 0 is MODE_PRIVATE.
        return Host.app().getSharedPreferences("melreria__swisscom_pref", 0);
    }

    /** Runs the installer; its result code, or null when it closed the app. */
    private static Integer run(Class<? extends Activity> installer, Intent intent) {
        Host.record();
        try {
            return shadowOf(Host.start(installer, intent)).getResultCode();
        } catch (Host.Exit exit) {
            // Callers that expect an exit use assertNull. Callers that cast the result to int
            // would throw NullPointerException instead of failing an assertion if the installer
            // exited.
            return null;
        }
    }

    private static Intent open(String game) {
        return new Intent().putExtra("packageName", game);
    }

    private static void installsAndStartsACatalogGame(Class<? extends Activity> installer) throws Exception {
        box("[{package_name:'com.game.a',version:'2.0-5'}]");
        // A null result means the installer closed the app after starting the game, rather than
        // returning a code.
        assertNull(run(installer, open("com.game.a")));
        assertTrue(Host.logged("service", "INSTALL_APP", "com.game.a"));
        assertTrue(Host.logged("service", "START_APP", "com.game.a"));
        // The catalog version "2.0-5" shows up as versionName "2.0", and as versionCode 5 in the
        // reinstall test, so the catalog's version is the one that was installed.
        assertEquals("2.0", Host.app().getPackageManager().getPackageInfo("com.game.a", 0).versionName);
        // A game the installer installs is added to the saved list, which the eviction test relies
        // on.
        assertTrue(saved().contains("com.game.a"));
    }

    @Test
    public void coreInstallerInstallsAndStartsACatalogGame() throws Exception {
        installsAndStartsACatalogGame(com.melreria.androidtv.core.installer.swisscom.Installer.class);
    }

    @Test
    public void olderInstallerInstallsAndStartsACatalogGame() throws Exception {
        installsAndStartsACatalogGame(installer.swisscom.Installer.class);
    }

    @Test
    public void anInstalledCurrentGameStartsAndAnOutdatedOneIsReinstalled() throws Exception {
        for (Class<? extends Activity> installer : INSTALLERS) {
            // First pass: the installed 2.0-5 matches the catalog's 2.0-5, so the game is only
            // started and no INSTALL_APP is logged.
            box("[{package_name:'com.game.a',version:'2.0-5'}]", "com.game.a:2.0-5");
            assertNull(run(installer, open("com.game.a")));
            assertTrue(Host.logged("START_APP"));
            assertFalse(Host.logged("INSTALL_APP"));
            // Second pass: 1.0-1 differs from the catalog's 2.0-5, so the old one is uninstalled
            // and the catalog version installed, as versionCode 5 shows.
            box("[{package_name:'com.game.a',version:'2.0-5'}]", "com.game.a:1.0-1");
            assertNull(run(installer, open("com.game.a")));
            assertTrue(Host.logged("UNINSTALL_APP", "com.game.a"));
            assertEquals(5, Host.app().getPackageManager().getPackageInfo("com.game.a", 0).versionCode);
        }
    }

    @Test
    public void withoutRoomTheLastSavedGameIsRemovedFirst() throws Exception {
        for (Class<? extends Activity> installer : INSTALLERS) {
            // Five games, s1 to s5, are installed and all marked saved, while the catalog game
            // com.game.a is not yet installed.
            box("[{package_name:'com.game.a',version:'1.0-1'}]", "s1:1.0-1", "s2:1.0-1", "s3:1.0-1", "s4:1.0-1", "s5:1.0-1");
            for (int i = 1; i <= 5; i++) {
                saved().edit().putBoolean("s" + i, true).commit();
            }
            // getAll returns a HashMap, so this fifth key is the last in hash iteration order, not
            // the last one put; the installer is expected to uninstall that same package before
            // INSTALL_APP.
            String last = new ArrayList<>(saved().getAll().keySet()).get(4);
            assertNull(run(installer, open("com.game.a")));
            assertTrue(Host.logged("UNINSTALL_APP", "PACKAGE_NAME=" + last));
            assertTrue(Host.logged("INSTALL_APP", "com.game.a"));
        }
    }

    @Test
    public void aGameOutsideTheCatalogIsRefused() throws Exception {
        for (Class<? extends Activity> installer : INSTALLERS) {
            box("[]");
            // With an empty catalog the game is refused: RESULT_CANCELED, an error toast, and no
            // apps service request logged at all.
            assertEquals(Activity.RESULT_CANCELED, (int) run(installer, open("com.game.a")));
            assertEquals("Error: This game does not seem to be available anymore", ShadowToast.getTextOfLatestToast());
            assertFalse(Host.logged("service"));
        }
    }

    @Test
    public void whitelistRequestReturnsTheCatalog() throws Exception {
        for (Class<? extends Activity> installer : INSTALLERS) {
            box("[{package_name:'com.game.a',version:'1.0-1'},{package_name:'com.game.b',version:'1.0-1'}]");
            // A requestWhitelist extra makes the installer answer RESULT_OK without any
            // packageName. The list is read from Host.root()'s result intent and must keep the
            // catalog order.
            assertEquals(Activity.RESULT_OK, (int) run(installer, new Intent().putExtra("requestWhitelist", true)));
            assertEquals(List.of("com.game.a", "com.game.b"), shadowOf(Host.root()).getResultIntent().getStringArrayListExtra("whitelist"));
        }
    }

    @Test
    public void removeUninstallsThroughTheBox() throws Exception {
        for (Class<? extends Activity> installer : INSTALLERS) {
            box("[{package_name:'com.game.a',version:'1.0-1'}]", "com.game.a:1.0-1");
            // With action "remove" the game is uninstalled through the box and not started, and
            // the installed-packages list must no longer hold com.game.a.
            assertEquals(Activity.RESULT_OK, (int) run(installer, open("com.game.a").putExtra("action", "remove")));
            assertFalse(Host.logged("START_APP"));
            assertEquals(0, Host.app().getPackageManager().getInstalledPackages(0).stream().filter(p -> p.packageName.equals("com.game.a")).count());
            // com.game.z is neither installed nor in the catalog, so removing it cancels.
            assertEquals(Activity.RESULT_CANCELED, (int) run(installer, open("com.game.z").putExtra("action", "remove")));
        }
    }

    @Test
    public void backDuringAnInstallStopsIt() throws Exception {
        for (Class<? extends Activity> installer : INSTALLERS) {
            box("[{package_name:'com.game.a',version:'1.0-1'}]");
            // Built with buildActivity so the activity stays alive while its install request is
            // pending, which lets back be pressed on it.
            Activity activity = Robolectric.buildActivity(installer, open("com.game.a")).setup().get();
            // The intent the installer started for the install is taken before back is pressed, so
            // its action can be matched against the service that is stopped.
            Intent install = shadowOf(Host.app()).getNextStartedService();
            activity.onBackPressed();
            assertEquals(install.getAction(), shadowOf(Host.app()).getNextStoppedService().getAction());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertEquals("Installation cancelled", ShadowToast.getTextOfLatestToast());
        }
    }
}
