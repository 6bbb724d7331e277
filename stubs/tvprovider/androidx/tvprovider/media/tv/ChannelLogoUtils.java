/*
 * Stand-in for androidx.tvprovider (not served by Maven Central): copies a logo into the
 * framework TV provider's logo of a channel.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

public final class ChannelLogoUtils {

    public static boolean storeChannelLogo(Context context, long channelId, Uri logoUri) {
        Uri target = TvContract.buildChannelLogoUri(channelId);
        try (InputStream in = context.getContentResolver().openInputStream(logoUri);
             OutputStream out = context.getContentResolver().openOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
