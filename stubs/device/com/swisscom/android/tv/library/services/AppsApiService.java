/*
 * Stand-in for the Swisscom TV box's apps service (a device is not rebuilt): installs a catalog
 * package into the device's package list, removes or starts an installed one, and answers through
 * the caller's result receiver with 0, or 1 when it cannot.
 */
package com.swisscom.android.tv.library.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.melreria.androidtv.Host;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import com.swisscom.android.tv.apps.CatalogProvider;

public class AppsApiService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String packageName = intent.getStringExtra("swisscom.android.tv.extra.PACKAGE_NAME");
        ResultReceiver reply = intent.getParcelableExtra("swisscom.android.tv.extra.RESULT_RECEIVER");
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        String version = CatalogProvider.version(packageName);
        int result = 1;
        switch (intent.getAction()) {
            case "swisscom.android.tv.action.INSTALL_APP":
                if (version != null) {
                    Host.installPackage(packageName, version, false);
                    result = 0;
                }
                break;
            case "swisscom.android.tv.action.UNINSTALL_APP":
                if (launch != null) {
                    Host.removePackage(packageName);
                    result = 0;
                }
                break;
            case "swisscom.android.tv.action.START_APP":
                if (launch != null) {
                    startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    result = 0;
                }
                break;
        }
        // Android's own send, through the binder that the receiver was parcelled with
        Shadow.directlyOn(reply, ResultReceiver.class, "send", ClassParameter.from(int.class, result), ClassParameter.from(Bundle.class, null));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
