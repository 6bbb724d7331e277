/*
 * Reports connectivity from the active network and, once monitoring starts, turns every system
 * connectivity broadcast into an app-wide "online" or "offline" broadcast.
 */
package o;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and broadcasts "online" or "offline" whenever that changes.
 */
public class ConnectionHelper {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network yields false rather than an exception.
        return network != null && network.isConnected();
    }

    public void startMonitoring(final Context context) {
        // Each call registers another receiver, so two calls produce two broadcasts per change.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Reads the state again with isOnline instead of the intent's extras, so the
                // action reflects the network at delivery time.
                context.sendBroadcast(new Intent(isOnline(context) ? "online" : "offline"));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
