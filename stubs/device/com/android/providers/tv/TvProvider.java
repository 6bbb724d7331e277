/*
 * Stand-in for Android TV's own TV provider (a device is not rebuilt): keeps the channels and
 * preview programs at content://android.media.tv in memory. An insert gives the new row's id, a
 * query returns a table's rows with the requested columns, a delete of a row's URI removes it.
 */
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;

public class TvProvider extends ContentProvider {

    // The rows of each table ("channel", "preview_program"), and the last id each table gave
    private static final Map<String, List<ContentValues>> tables = new TreeMap<>();
    private static final Map<String, Long> lastIds = new HashMap<>();

    /** Puts an empty TV provider on the device. */
    public static void install() {
        tables.clear();
        lastIds.clear();
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
    }

    /** The rows it holds, by table. */
    public static Map<String, List<ContentValues>> rows() {
        return tables;
    }

    private static List<ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new ArrayList<>());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : table(uri)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = lastIds.merge(uri.getPathSegments().get(0), 1L, Long::sum);
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, id);
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        List<ContentValues> rows = table(uri);
        int before = rows.size();
        rows.removeIf(row -> row.getAsLong(BaseColumns._ID) == id);
        return before - rows.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
