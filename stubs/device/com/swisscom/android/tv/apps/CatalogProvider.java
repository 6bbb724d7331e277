/*
 * Stand-in for the Swisscom TV box's app catalog (a device is not rebuilt): serves the rows a run
 * or a test gives at content://com.swisscom.android.tv.apps/apps/byExternalCatalogProvider/melreria.
 */
package com.swisscom.android.tv.apps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class CatalogProvider extends ContentProvider {

    public static final String[] COLUMNS = {"package_name", "version", "installation_size"};
    private static final List<Object[]> rows = new ArrayList<>();

    /** Puts the catalog on the device with the given rows, each in the order of COLUMNS. */
    public static void install(List<Object[]> catalog) {
        rows.clear();
        rows.addAll(catalog);
        Robolectric.setupContentProvider(CatalogProvider.class, "com.swisscom.android.tv.apps");
    }

    /** The catalog version of a package, or null when the catalog does not hold it. */
    public static String version(String packageName) {
        for (Object[] row : rows) {
            if (row[0].equals(packageName)) {
                return String.valueOf(row[1]);
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (!uri.getPath().equals("/apps/byExternalCatalogProvider/melreria")) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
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
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
