/*
 * Passes the package name from the launching intent to the MainActivity of the app named by
 * MELRERIA_INSTALLER_PACKAGE_NAME, then hands that activity's outcome back to this activity's
 * caller. onCreate shows the loading layout and calls install, which starts the target with
 * startActivityForResult. onActivityResult turns RESULT_OK or RESULT_CANCELED into finish(true) or
 * finish(false). finish sets the matching result and clears packageName.
 */
package installer.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melreria.androidtv.R;

public class Installer extends Activity {
    private String packageName = null;

    public static final int REQUEST_CODE_INSTALLED = 1;
    public static final String TAG = "melreria.remote";

    /**
     * The target class name is built from this package name with ".MainActivity" appended, so both
     * point into the same app.
     */
    public static String MELRERIA_INSTALLER_PACKAGE_NAME = "com.melreria.installer";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_view);

        try {
            Bundle extras = getIntent().getExtras();
            packageName = extras.getString("packageName");
            Log.i(TAG, "Installing: " + packageName);
            install(packageName);
        } catch( Exception e ) {
            onInstallationFailed();
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
        if( requestCode == REQUEST_CODE_INSTALLED){
            if( resultCode == RESULT_OK ){
                onInstallationSuccess();
            }else if(resultCode ==  RESULT_CANCELED){
                onInstallationFailed();
            }
            packageName = null;
        }
    }

    private void install(String packageName){
        Intent installerIntent = new Intent(Intent.ACTION_MAIN);
        installerIntent.setClassName(MELRERIA_INSTALLER_PACKAGE_NAME, MELRERIA_INSTALLER_PACKAGE_NAME + ".MainActivity");
        installerIntent.putExtra("packageName", packageName);
        startActivityForResult(installerIntent, REQUEST_CODE_INSTALLED);
    }

    private void onInstallationFailed(){
        finish(false);
    }

    private void onInstallationSuccess(){
        finish(true);
    }

    public void finish(Boolean success) {
        if( success ) {
            setResult(Activity.RESULT_OK);
        }else{
            setResult(Activity.RESULT_CANCELED);
        }
        packageName = null;
        super.finish();
    }
}
