/*
 * Stand-in for the Play Store's install-referrer service (an app store is not rebuilt). The
 * installreferrer library binds com.android.vending for it; this answers with the referrer the
 * device was installed with, as a run or a test gives it.
 */
package com.google.android.finsky.externalreferrer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.melreria.androidtv.Host;

public class GetInstallReferrerService extends Service {

    public static final String PLAY_STORE = "com.android.vending";
    private static String referrer = "";

    /** Puts the Play Store on the device, holding the referrer the app was installed with. */
    public static void install(Application app, String installReferrer) {
        referrer = installReferrer;
        Host.installPackage(PLAY_STORE, "8.3.73-80837300", false);
        ComponentName name = new ComponentName(PLAY_STORE, GetInstallReferrerService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(name, new GetInstallReferrerService().onBind(null));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        };
    }
}
