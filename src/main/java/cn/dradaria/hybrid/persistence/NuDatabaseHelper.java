/*
 * Opens the app's SQLite file and creates its schema by calling onCreate on each added e table, in
 * the order the tables were added.
 */
package cn.dradaria.hybrid.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.brivirel.persistence.e;

/**
 * The app's own database; each added table creates its schema in onCreate.
 */
public class NuDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "nubia_hybrid.db";
    private static final int DB_VERSION = 1;

    private final Context mContext;
    private final List<e> mTables = new ArrayList<e>();

    public NuDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Tables must be added before the database is first opened. onCreate runs only when the file
     * is created, so a table added later never gets its schema.
     */
    public void addTables(List<e> tables) {
        mTables.addAll(tables);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (e table : mTables) {
            table.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
