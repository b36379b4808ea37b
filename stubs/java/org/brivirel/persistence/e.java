// Stand-in for the quick-app engine's table contract: one table serves a slice of match codes.
package org.brivirel.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public interface e {
    boolean respond(int matchCode);

    Cursor query(int matchCode, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    Uri insert(int matchCode, Uri uri, ContentValues values);

    int update(int matchCode, Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    int delete(int matchCode, Uri uri, String selection, String[] selectionArgs);

    String getType(int matchCode, Uri uri);

    void onCreate(SQLiteDatabase db);
}
