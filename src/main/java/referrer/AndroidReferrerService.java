/*
 * Fetches the app's install referrer from the install referrer client, caches non-empty values in
 * default shared preferences and reports the outcome through a ResultReceiver. getReferrer opens a
 * client connection, and the listener callback stores the referrer and then calls
 * sendReferrerResult. getReferrerFromStorage reads back the cached value under the same key the
 * callback writes. The result arrives asynchronously, after getReferrer has already returned.
 */
package referrer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class AndroidReferrerService {
    /**
     * Serves as both the shared preferences key and the bundle key for the result.
     */
    public static final String REFERRER_KEY = "referrer";
    private static final String TAG = "melreria.log";

    /**
     * Result code 1 means a non-empty referrer and 0 means null or empty. The bundle carries the
     * referrer under REFERRER_KEY either way, so a receiver reads null when nothing was found.
     */
    public void sendReferrerResult(ResultReceiver result_receiver, String referrer) {
        Bundle resultData = new Bundle();
        resultData.putString(AndroidReferrerService.REFERRER_KEY, referrer);
        if (referrer != null && !referrer.isEmpty()) {
            result_receiver.send(1, resultData);
        } else {
            result_receiver.send(0, resultData);
        }
    }

    /**
     * Returns an empty string when the key is absent or the read throws. Reading through getAll
     * and toString turns a stored value of any type into text rather than failing on a non-string.
     */
    public String getReferrerFromStorage(Context context) {
        String referrer = "";
        SharedPreferences sharedPrefsGlob = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefsGlob.contains(AndroidReferrerService.REFERRER_KEY)) {
            try {
                referrer = sharedPrefsGlob.getAll().get(AndroidReferrerService.REFERRER_KEY).toString();
            } catch (Exception e) {
                Log.e(AndroidReferrerService.TAG, e.getMessage());
            }
        }
        return referrer;
    }

    public void getReferrer(Context context, final ResultReceiver result_receiver) {

        SharedPreferences sharedPrefsGlob = PreferenceManager.getDefaultSharedPreferences(context);
        // Always queries the client and never checks the cached value first, so each call opens a
        // new connection.
        this.getReferrerFromInstallReferrer(sharedPrefsGlob, context, result_receiver);
    }

    private void getReferrerFromInstallReferrer(final SharedPreferences sharedPrefsGlob, Context context, final ResultReceiver result_receiver) {
        // Lets the anonymous listener call back into this instance.
        final AndroidReferrerService service = this;
        final InstallReferrerClient referrerClient;
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                            // Only non-empty referrers are cached, so an empty reply keeps any
                            // earlier stored value. commit writes synchronously on the callback
                            // thread.
                            if (!referrer.isEmpty()) {
                                SharedPreferences.Editor edit = sharedPrefsGlob.edit();
                                edit.putString(AndroidReferrerService.REFERRER_KEY, referrer);
                                edit.commit();
                            }
                            // An empty referrer is still sent, which yields result code 0 with an
                            // empty string in the bundle.
                            service.sendReferrerResult(result_receiver, referrer);
                        } catch (Exception e) {
                            // Any exception while reading the details is reported as null, which
                            // gives code 0.
                            service.sendReferrerResult(result_receiver, null);
                        }
                        break;
                    // Unsupported, unavailable and any other response codes all send null with
                    // code 0. Only an empty OK reply sends an empty string instead.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        service.sendReferrerResult(result_receiver, null);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        service.sendReferrerResult(result_receiver, null);
                        break;
                    default:
                        service.sendReferrerResult(result_receiver, null);
                        break;
                }
                // Runs for every response code, after the result was sent.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });

    }
}
