/*
 * Stand-in for the content provider of the "manager", another app that can't be had here
 * (content://com.milera.manager.DataProvider/dataInfo, read by UtilsPlugin's getManagerInfo).
 * It keeps the rows inserted into it and answers every query with them.
 */
package com.milera.manager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class DataProvider extends ContentProvider {

    private static final String[] COLUMNS = {"user", "manageStatus"};
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : rows) {
            cursor.addRow(new Object[] {row.get("user"), row.get("manageStatus")});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
