package installer.googleplay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Same flow as the other store installer, but targets the Play Store app, and finish here never
 * exits the process.
 */
public class Installer extends Activity {
    private static final int REQUEST_CODE_PLAYSTORE_INSTALLED = 100;
    private String packageName = null;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while reading the extra ends the activity with RESULT_CANCELED instead of
        // propagating.
        try {
            Bundle extras = getIntent().getExtras();
            packageName = extras.getString("packageName");

            if (!packageName.isEmpty()) {
                openOrInstall(packageName);
            } else {
                finish(false);
            }
        }catch(Exception e) {
            finish(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The store's result code is ignored. RESULT_OK means only that the package can now be
        // found on the device.
        if( requestCode == REQUEST_CODE_PLAYSTORE_INSTALLED ) {
            boolean isApplicationInstalled = false;
            try {
                this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                isApplicationInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {

            }
            finish(isApplicationInstalled);
        }
    }

    public void openOrInstall(String packageName) {
        // install game on device
        try {

            Boolean installOpened = openApp(this, packageName);

            // application is not open ondevice, lets start install
            if (!installOpened) {

                try {

                    openGameInPlayStore(packageName);

                } catch (ActivityNotFoundException anfe) {

                    finish(false);
                }

            }

            // Only a launched app finishes here. The store's outcome is reported in
            // onActivityResult, and a store that can't be opened has already cancelled.
            if (installOpened) {
                finish(true);
            }

        }catch(Exception e) {
            Log.e("melreria", e.getMessage());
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

    private void openGameInPlayStore(String packageName) {
        try {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id="+packageName));
            // Pinning the intent to the Play Store app makes the start throw
            // ActivityNotFoundException when that app is absent, which selects the web fallback
            // below.
            goToMarket.setPackage("com.android.vending");
            startActivityForResult(goToMarket, REQUEST_CODE_PLAYSTORE_INSTALLED);
        } catch (android.content.ActivityNotFoundException anfe) {
            // The browser fallback is started with the same request code, so onActivityResult
            // reports whether the package was installed meanwhile.
            startActivityForResult(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="+ packageName)), REQUEST_CODE_PLAYSTORE_INSTALLED);
        }
    }

    public void finish(Boolean success) {
        if( success ) {
            setResult(Activity.RESULT_OK);
        }else{
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

}
