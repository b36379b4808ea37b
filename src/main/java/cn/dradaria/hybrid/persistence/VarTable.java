/*
 * Keeps the event table, with two required text columns besides _id, behind the provider, under
 * the URI paths event and event/#. Loading the class claims the next base match code and registers
 * codes base and base+1 for those paths. Operations subtract the base: offset 0 works on the whole
 * table, offset 1 adds an _id condition taken from the URI. Inserts log the row id; inserts,
 * updates and deletes notify the content resolver through the shared helper.
 */
package cn.dradaria.hybrid.persistence;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import org.brivirel.persistence.a;

public class VarTable extends a {
    NuDatabaseHelper mDbHelper;

    private static final String TAG = "VarTable";

    public static final String NAME = "event";
    private static final String URI_CONTENT_PATH = NAME;
    private static final String URI_ITEM_PATH = NAME + "/#";
    private static Uri CONTENT_URI;

    private static final int MATCH_CONTENT = 0;
    private static final int MATCH_ITEM = 1;

    private static final int MATCH_SIZE = 0x2;

    /**
     * Initialized before the static block, so the registered codes include it; with init loading
     * this class third it is 300.
     */
    private static final int BASE_MATCH_CODE = NubiaProvider.getBaseMatchCode();

    public interface Columns extends BaseColumns {
        String EVENT_NAME = "_e";
        String PROPERTY = "_p";
    }

    public static Uri getContentUri() {
        if (CONTENT_URI == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("content://").append(NubiaProvider.getAuthority()).append("/")
                    .append(URI_CONTENT_PATH);
            CONTENT_URI = Uri.parse(sb.toString());
        }
        return CONTENT_URI;
    }

    static {
        // Offset 0 addresses the whole table and offset 1 one row; '#' matches only a numeric
        // segment.
        NubiaProvider.addURIMatch(URI_CONTENT_PATH, BASE_MATCH_CODE + MATCH_CONTENT);
        NubiaProvider.addURIMatch(URI_ITEM_PATH, BASE_MATCH_CODE + MATCH_ITEM);
    }

    public VarTable(NuDatabaseHelper mDbHelper) {
        this.mDbHelper = mDbHelper;
    }

    @Override
    public boolean respond(int matchCode) {
        // Accepts only base and base+1, e.g. 300 and 301.
        return matchCode >= BASE_MATCH_CODE && matchCode < BASE_MATCH_CODE + MATCH_SIZE;
    }

    /**
     * Yields CREATE TABLE event(_id INTEGER PRIMARY KEY AUTOINCREMENT,_e text not null,_p text not
     * null); so both columns must be supplied on insert.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE "
                    + NAME
                    + "("
                    + Columns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Columns.EVENT_NAME
                    + " text not null,"
                    + Columns.PROPERTY
                    + " text not null"
                    + ");";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public Cursor query(int matchCode, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        // For offset 1 the caller's selection and an _id clause go through appendSelection;
        // event/5 yields _id=5.
        switch (matchCode - BASE_MATCH_CODE) {
            case MATCH_CONTENT:
                break;
            case MATCH_ITEM:
                selection = appendSelection(selection, Columns._ID + "=" + ContentUris.parseId(uri));
                break;
            default:
                // Codes outside the two offsets return null without opening the database.
                return result;
        }
        result =
                mDbHelper
                        .getReadableDatabase()
                        .query(
                                NAME, projection, selection, selectionArgs, null, null, sortOrder);
        return result;
    }

    @Override
    public Uri insert(int matchCode, Uri uri, ContentValues values) {
        Uri result = null;
        // The match code and URI are not consulted, so an item URI also inserts a new row.
        // SQLiteDatabase.insert returns -1 for a failed row, such as one missing _e or _p, and
        // that value is logged as well.
        long rid = mDbHelper.getWritableDatabase().insert(NAME, null, values);
        Log.d(TAG, "insert,id:" + rid);
        if (rid > -1) {
            // The returned and notified URI is the collection URI plus the new id, not the
            // caller's URI.
            result = ContentUris.withAppendedId(getContentUri(), rid);
            mDbHelper.getContext().getContentResolver().notifyChange(result, null);
        }
        return result;
    }

    @Override
    public int update(int matchCode, Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int result = 0;
        // The caller's URI is notified before the update, whatever the row count; offsets outside
        // the two cases return 0 with no notification.
        switch (matchCode - BASE_MATCH_CODE) {
            case MATCH_CONTENT:
                mDbHelper.getContext().getContentResolver().notifyChange(uri, null);
                result =
                        mDbHelper
                                .getWritableDatabase()
                                .update(NAME, values, selection, selectionArgs);
                break;
            case MATCH_ITEM:
                selection = appendSelection(selection, Columns._ID + "=" + ContentUris.parseId(uri));
                mDbHelper.getContext().getContentResolver().notifyChange(uri, null);
                result =
                        mDbHelper
                                .getWritableDatabase()
                                .update(NAME, values, selection, selectionArgs);
                break;
        }
        return result;
    }

    @Override
    public int delete(int matchCode, Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        // Notifies the caller's URI first, then deletes; the item case narrows the delete to the
        // URI's id.
        switch (matchCode - BASE_MATCH_CODE) {
            case MATCH_CONTENT:
                mDbHelper.getContext().getContentResolver().notifyChange(uri, null);
                result =
                        mDbHelper
                                .getWritableDatabase()
                                .delete(NAME, selection, selectionArgs);
                break;
            case MATCH_ITEM:
                selection = appendSelection(selection, Columns._ID + "=" + ContentUris.parseId(uri));
                mDbHelper.getContext().getContentResolver().notifyChange(uri, null);
                result =
                        mDbHelper
                                .getWritableDatabase()
                                .delete(NAME, selection, selectionArgs);
                break;
            default:
                break;
        }
        return result;
    }
}
