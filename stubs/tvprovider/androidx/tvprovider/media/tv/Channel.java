/*
 * Stand-in for androidx.tvprovider (not served by Maven Central): a channel row of the
 * framework's TV provider, android.media.tv.TvContract.Channels.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

public final class Channel {
    private final ContentValues values;

    private Channel(ContentValues values) {
        this.values = values;
    }

    public long getId() {
        Long id = values.getAsLong(TvContract.Channels._ID);
        return id == null ? -1 : id;
    }

    public String getDisplayName() {
        return values.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME);
    }

    public ContentValues toContentValues() {
        ContentValues copy = new ContentValues(values);
        copy.remove(TvContract.Channels._ID);
        return copy;
    }

    /**
     * Only _ID and the display name are read in this stub, while androidx's Channel.fromCursor
     * reads every channel column the cursor holds; any other column comes back null here.
     */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        int id = cursor.getColumnIndex(TvContract.Channels._ID);
        if (id >= 0) {
            values.put(TvContract.Channels._ID, cursor.getLong(id));
        }
        int name = cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME);
        if (name >= 0) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, cursor.getString(name));
        }
        return new Channel(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setType(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString());
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
