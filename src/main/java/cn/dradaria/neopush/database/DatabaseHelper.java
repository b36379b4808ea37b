/*
 * Keeps one shared SQLite database for push messages and hands it out with a reference count, so
 * several callers can share one open connection. openDatabase raises the count and opens the
 * writable database only for the first holder; closeDatabase lowers it and closes the connection
 * when it drops back to zero, so each open must be paired with exactly one close. The nested
 * OpenHelper builds the messages table when the file is first created. On any version change, up
 * or down, it drops that table and builds it again empty, so stored messages are lost whenever
 * DATABASE_VERSION changes.
 */
package cn.dradaria.neopush.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dradaria.analytic.util.NeoLog;

import java.util.concurrent.atomic.AtomicInteger;

class DatabaseHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Created on the first getInstance call and never reset in this class, so the Context given on
     * that first call is the one the open helper keeps.
     */
    private static DatabaseHelper mInstance = null;

    private static final String DATABASE_NAME = "neopush.db";

    /**
     * database version.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * message table name.
     */
    public static final String MESSAGE_TABLE_NAME = "messages";

    /**
     * database access count.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * The connection shared by all current holders; it is only open while mOpenCounter is above
     * zero.
     */
    private SQLiteDatabase mDatabase;

    private OpenHelper mOpenHelper;

    private DatabaseHelper(Context context) {
        if (mOpenHelper != null) {
            mOpenHelper.close();
        }
        // The file name is fixed, so every instance of OpenHelper addresses the same neopush.db.
        mOpenHelper = new OpenHelper(context, DATABASE_NAME);
    }

    /**
     * The method is static synchronized, so two threads making the first call at the same time
     * still create only one instance.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DatabaseHelper.class) {
                mInstance = new DatabaseHelper(context);
            }
        }
        return mInstance;
    }

    /**
     * Example: caller A opens (count 1, the database is opened), caller B opens (count 2, the same
     * object is returned), A closes (count 1, stays open), B closes (count 0, closed). The next
     * open finds the count at 1 again and reopens.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = mOpenHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Must follow a matching openDatabase; a surplus call moves the counter off the 1-and-0 values
     * that trigger opening and closing.
     */
    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();

        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context, String name) {
            // A null cursor factory selects the default cursors; the version passed here is
            // compared with the file's stored version to decide between onCreate, onUpgrade and
            // onDowngrade.
            super(context, name, null, DATABASE_VERSION);
        }

        /**
         * create database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            NeoLog.d(TAG, "Upgrading DB from version : " + oldV + " to "
                    + newV);
            // Dropping before creating is required because createAllTables uses IF NOT EXISTS and
            // would otherwise keep the old schema.
            dropAllTables(db);
            createAllTables(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
            NeoLog.d(TAG, "onDowngrade DB from version : " + oldV + " to "
                    + newV);
            // A downgrade takes the same path as an upgrade, so any version change leaves an empty
            // table with the current schema.
            dropAllTables(db);
            createAllTables(db);
        }

        /**
         * drop tables when upgrade.
         * 
         * @param db database
         */
        private void dropAllTables(SQLiteDatabase db) {
            // drop table when upgrade
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE_NAME);
        }

        /**
         * create tables.
         * 
         * @param db database
         */
        private void createAllTables(SQLiteDatabase db) {
            // create message table
            createMessageTable(db);
        }

        /**
         * create message table.
         * 
         * @param db database
         */
        public void createMessageTable(SQLiteDatabase db) {

            // SQLite gives the columns declared LONG numeric affinity, so millisecond times and
            // ids are stored as integers. message_id is NOT NULL but not unique; duplicates are
            // kept out by the check in MessageDbHelper before each insert.
            String sql = "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY autoincrement,"
                    + MessageDbHelper.MessageColumns.MESSAGE_ID
                    + " LONG NOT NULL,"
                    + MessageDbHelper.MessageColumns.INSERT_TIME + " LONG,"
                    + MessageDbHelper.MessageColumns.ACTUAL_NOTIFY_ID + " LONG,"
                    + MessageDbHelper.MessageColumns.MESSAGE_SUB_TYPE
                    + " INTEGER," + MessageDbHelper.MessageColumns.CONTENT
                    + " TEXT," + MessageDbHelper.MessageColumns.TITLE + " TEXT,"
                    + MessageDbHelper.MessageColumns.DESCRIPTION + " TEXT,"
                    + MessageDbHelper.MessageColumns.NOTIFY_ID + " INTEGER,"
                    + MessageDbHelper.MessageColumns.NOTIFY_TYPE + " INTEGER,"
                    + MessageDbHelper.MessageColumns.PACKAGE_NAME + " TEXT,"
                    + MessageDbHelper.MessageColumns.SHOW_TIME + " LONG,"
                    + MessageDbHelper.MessageColumns.OVERDATETIME + " LONG,"
                    + MessageDbHelper.MessageColumns.SPEC_MSG + " INTEGER,"
                    + MessageDbHelper.MessageColumns.HAS_NOTIFIED + " INTEGER,"
                    + MessageDbHelper.MessageColumns.HAS_CLICKED + " INTEGER,"
                    + MessageDbHelper.MessageColumns.HAS_PASSTHROUGHED
                    + " INTEGER," + MessageDbHelper.MessageColumns.EXTRA
                    + " TEXT);";
            db.execSQL(sql);

        }

        /**
         * database version upgrade.
         * 
         * @param db database
         * @param oldVersion old version
         * @param newVersion new version
         */
        private void upgradeTables(SQLiteDatabase db, int oldVersion,
                int newVersion) {

            // upgrade from oldVersion to newVersion
            if (oldVersion < newVersion) {
                upgradeTables(db, oldVersion + 1, newVersion);
            }
        }

    }
}
