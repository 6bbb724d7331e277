package installer.amazon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Opens the package named by the "packageName" extra, or sends the user to its store page, and
 * reports the outcome as the activity result.
 */
public class Installer extends Activity {
    private static final int REQUEST_CODE_PLAYSTORE_INSTALLED = 100;
    private String packageName = null;

    private static String TAG = "melreria.log";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        packageName = extras.getString("packageName", "");

        // A missing or empty name ends the activity at once with RESULT_CANCELED.
        if(!packageName.isEmpty()) {
            openOrInstall(packageName);
        }else{
            finish(false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the store request is handled here. The store's own result code is ignored, and
        // RESULT_OK depends only on whether the package is now installed.
        if( requestCode == REQUEST_CODE_PLAYSTORE_INSTALLED ) {
            boolean isApplicationInstalled = false;
            try {
                this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                isApplicationInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
            finish(isApplicationInstalled, false);
        }
    }

    public void openOrInstall(String packageName) {
        try {

            // open or start application if installed
            boolean applicationOpened = openApp(this, packageName);

            // application is not open ondevice, lets start install
            if( !applicationOpened ) {

                try {

                    openGameInStore(packageName);
                    // The store's outcome is reported in onActivityResult, and a store that can't
                    // be opened has already cancelled in openGameInStore.
                    return;

                } catch (ActivityNotFoundException error) {

                    finish(false, false);
                }

            }

            // Only an opened app reaches this line, so finish goes on to exitApp.
            finish(true, applicationOpened);

        } catch (Exception e) {

            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * This opens an android application if it was installed previously
     * and returns a boolean value that indicates whether that was successful.
     */
    private boolean openApp(Context context, String packagename) {
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packagename);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void openGameInStore(String packageName) {
        // The URL is this base, then the package name without encoding, then "&showAll=1".
        String storeBaseURL = "http://www.amazon.com/gp/mas/dl/android?p=";
        String storeTrackURLPart = "&showAll=1";
        final String gotoStore = storeBaseURL + packageName + storeTrackURLPart;
        try {
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(gotoStore)), REQUEST_CODE_PLAYSTORE_INSTALLED);
        } catch (android.content.ActivityNotFoundException error) {
            Log.e(TAG, "Cant not open amazon market place");
            finish(false, false);
        }
    }

    /**
     * Cleanly exit application
     */
    private void exitApp() {
        Log.i(TAG, "Amazon::Finish and exitApp");
        // System.exit stops the whole process, so nothing queued after this call runs.
        System.exit(0);
    }

    /**
     * startedApp is read only when success is true, and then exitApp ends the process before
     * super.finish is reached.
     */
    public void finish(Boolean success, Boolean startedApp) {
        if( success ) {
            setResult(Activity.RESULT_OK);
            if( startedApp ) {
                exitApp();
            }
        }else{
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

}
