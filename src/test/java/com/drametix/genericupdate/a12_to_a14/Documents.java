/*
 * Content provider under AUTHORITY that answers every query with one row holding a display name
 * and a size, both taken from the static sName and sSize that a test sets before each pick. The
 * document's bytes do not come from this class; tests register them on the content resolver.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** The device's document provider, as the picker hands it over: one document, its name and size. */
public class Documents extends ContentProvider {
    public static final String AUTHORITY = "standin.documents";
    public static final Uri DOCUMENT = Uri.parse("content://" + AUTHORITY + "/document/1");
    /**
     * Static so tests can set them without a provider instance; a null sSize puts null in the SIZE
     * column, which lets a test offer a document of unknown size.
     */
    static String sName;
    static Long sSize;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI, projection, selection and sort order are ignored: any query on this authority
        // gets the same single row.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{sName, sSize});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
