/*
 * Wraps one SQLite database, shared through a singleton, over three tables: game and track hold
 * queued rows whose blob value is read back as strings, and audit holds event counters per account
 * and per local day. Callers call open first and balance each open with close. insert, delete and
 * queryCount call open again when the handle exists but is closed, while queryDataWithLimit,
 * query, update and deleteAudit only log and return null or -1. Every public operation locks the
 * instance, so nested calls such as insertOrUpdateAudit into queryAuditIsExit reenter the same
 * monitor. Audit rows are counted up by insertOrUpdateAudit, grouped by queryAuditAll and pruned
 * by washOldData.
 */
package com.dradaria.reyun.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dradaria.reyun.sdk.AuditData;
import com.dradaria.reyun.sdk.DBHelper;
import com.dradaria.reyun.sdk.QueryData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class ReYunDatabaseUtil {

    private DBHelper mDBHelper;
    private SQLiteDatabase mSQLiteDatabase;
    /**
     * Balance of open calls against close calls; the handle is opened when it reaches 1 and closed
     * when it drops back to 0.
     */
    private AtomicInteger openCounter;
    /**
     * Created by the first getInstance call; later calls return it and ignore their context.
     */
    private static ReYunDatabaseUtil mInstance;
    final String TAG = "ReyunDB";

    public static final String TABLE_GAME = "game";
    public static final String TABLE_TRACK = "track";
    public static final String TABLE_AUDIT = "audit";

    private ReYunDatabaseUtil() {
    }

    private ReYunDatabaseUtil(Context context) {
        this.mDBHelper = new DBHelper(context);
        this.openCounter = new AtomicInteger();
    }

    /**
     * Synchronized on the class, so two threads racing on the first call still build only one
     * instance and one DBHelper.
     */
    public static synchronized ReYunDatabaseUtil getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new ReYunDatabaseUtil(context);
        }
        return mInstance;
    }

    public synchronized void open() {
        // The counter is incremented even when no handle is obtained, so each open needs a
        // matching close to bring it back to 0.
        int counter = openCounter.incrementAndGet();
        // A handle that is already open is kept as is, so other holders of the database are not
        // disrupted.
        if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {//在其他对象仍然引用数据库的情况下，不被关闭
            if (counter == 1) {
                mSQLiteDatabase = mDBHelper.getWritableDatabase();
            }
        } else {
            CommonUtil.loge(TAG, "Database was opened!");
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when there is no handle, the
     * database is read-only, or the insert fails.
     */
    public synchronized long insert(String tableName, ContentValues values) {
        long result = -1;
        if (mSQLiteDatabase == null) {
            CommonUtil.loge(TAG, "Did you call method 'open' before you call this method?");
        } else {
            if (!mSQLiteDatabase.isOpen()) {
                // Recovers a handle that was closed after being obtained; this also raises
                // openCounter.
                open();
            }
            if (!(mSQLiteDatabase.isReadOnly())) {
                result = mSQLiteDatabase.insert(tableName, null, values);
            } else {
                CommonUtil.loge(TAG, "Your memory is not enough!");
            }
        }
        return result;
    }

    public synchronized void delete(String tableName, String whereClause, String[] whereArgs) {
        if (mSQLiteDatabase == null) {
            CommonUtil.loge(TAG, "Did you call method 'open' before you call this method?");
        } else {
            if (!mSQLiteDatabase.isOpen()) {
                open();
            }
            if (!(mSQLiteDatabase.isReadOnly())) {
                mSQLiteDatabase.delete(tableName, whereClause, whereArgs);
            } else {
                CommonUtil.loge(TAG, "Your memory is not enough!");
            }
        }
    }

    /**
     * Reads up to limit rows of _id and value; a limit of 0 or less falls back to 500. Returns
     * null when the database is not open.
     */
    public synchronized QueryData queryDataWithLimit(String tableName, int limit, boolean isSubMit) {
        QueryData qData = null;
        Cursor cursor = null;
        if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
            if (limit > 0) {
                String sql = "SELECT * FROM " + tableName + " limit ?";
                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(limit)});
            } else {
                String sql = "SELECT * FROM " + tableName + " limit ?";
                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(500)});
            }
            // Each blob is decoded with byteArrayToJsonObj. isSubMit picks whether the strings go
            // to rawdata or to the JSONArray, so the other one stays empty. itemIds always gets
            // every row's _id, which callers can use with the deleteFrom...ById methods.
            if (cursor != null) {
                int id = 0;
                byte[] byteValues = null;
                String jobj = null;
                JSONArray jarray = new JSONArray();
                List<String> rawdata = new ArrayList<String>();
                ArrayList<String> itemIds = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                    byteValues = cursor.getBlob(cursor.getColumnIndex("value"));
                    itemIds.add(String.valueOf(id));
                    jobj = byteArrayToJsonObj(byteValues);
                    if (isSubMit) {
                        rawdata.add(jobj);
                    } else {
                        jarray.put(jobj);
                    }
                }
                qData = new QueryData(itemIds, jarray, rawdata);
                cursor.close();
            }
        } else {
            CommonUtil.loge(TAG, "Did you call method 'open' before you call this method?");
        }
        return qData;
    }

    public long insertToGame(ContentValues newValues) {
        return insert(TABLE_GAME, newValues);
    }

    public void insertToTrack(ContentValues newValues) {
        insert(TABLE_TRACK, newValues);
    }

    public void deleteFromGameById(String id) {
        delete(TABLE_GAME, "_id=?", new String[]{id});
    }

    public void deleteFromTrackById(String id) {
        delete(TABLE_TRACK, "_id=?", new String[]{id});
    }

    public QueryData queryDataFromGameWithLimit(int limit, boolean isSubMit) {
        return queryDataWithLimit(TABLE_GAME, limit, isSubMit);
    }

    public QueryData queryDataFromTrackWithLimit(int limit, boolean isSubMit) {
        return queryDataWithLimit(TABLE_TRACK, limit, isSubMit);
    }

    public int queryDbCount() {
        return queryCount(TABLE_GAME);
    }

    /**
     * priority is compared as epoch seconds: with curTime 1,000,000 and expiredSeconds 3,600 the
     * cutoff is 996,400, and rows whose priority is below it are deleted.
     */
    public synchronized void deleteFromGameByExpiredSeconds(int expiredSeconds) {
        int curTime = (int) (System.currentTimeMillis() / 1000);
        int expiredTimestamp = curTime - expiredSeconds;
        delete(TABLE_GAME, "priority<?", new String[]{String.valueOf(expiredTimestamp)});
    }

    public synchronized void close() {
        // Decrements even if the handle is already closed; only the call that takes the counter to
        // exactly 0 closes the database.
        int counter = openCounter.decrementAndGet();
        if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
            if (counter == 0) {
                mSQLiteDatabase.close();
            }
        } else {
            Log.w(TAG, "Database was closed!");
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char, so any byte array decodes without loss; a null blob
     * gives a null string.
     */
    private String byteArrayToJsonObj(byte[] values) {
        String jobj = null;
        if (values != null) {
            try {
                jobj = new String(values, "iso-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return jobj;
    }

    /**
     * 审计数据
     */
    public synchronized long queryAuditIsExit(String eventName, String accountId, long day) {
        // Returns the stored count of the matching row, or -1 when there is no row or the query
        // throws; insertOrUpdateAudit takes -1 to mean the row must be inserted.
        long count = -1;
        Cursor cursor = null;
        try {
            cursor = query(TABLE_AUDIT, null,
                    "account_id=? and day=? and event_name=?", new String[]{accountId, day + "", eventName},
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    count = cursor.getLong(cursor.getColumnIndex("count"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 插入事件数据
     */
    public synchronized long insertAudit(String eventName, String accountId, long timestamp, long count, long day) {
        // Writes through mSQLiteDatabase directly rather than through insert, so it does not
        // reopen a closed handle. An id of 0 or less is turned into an SQLException, which
        // insertOrUpdateAudit catches.
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("day", day);
        values.put("event_name", eventName);
        values.put("count", count);
        values.put("timestamp", timestamp);
        long id = mSQLiteDatabase.insert(TABLE_AUDIT, null, values);
        if (id <= 0)
            throw new SQLException("Failed to insert row into " + TABLE_AUDIT);
        return id;
    }

    /**
     * 更新事件数据
     */
    private synchronized int updateAudit(String eventName, String accountId, long timestamp, long count, long day) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        values.put("timestamp", timestamp);
        // Matches on the same three keys as queryAuditIsExit, so it rewrites the row that query
        // found. Returns the number of rows changed, or -1 when the database is not open.
        return update(TABLE_AUDIT, values, "account_id=? and day=? and event_name=?",
                new String[]{accountId, day + "", eventName});
    }

    /**
     * 插入或更新事件数据
     */
    public synchronized void insertOrUpdateAudit(String eventName, String accountId, long timestamp) {
        try {
            // Read, then write, inside one synchronized method, so two calls for the same key
            // cannot both see -1 and insert twice through this path. Failures are only printed.
            long day = toDay(timestamp);
            // 先查询后更新/插入
            long count = queryAuditIsExit(eventName, accountId, day);
            if (count != -1)
                updateAudit(eventName, accountId, timestamp, count + 1, day);
            else
                insertAudit(eventName, accountId, timestamp, 1, day);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts local days since the epoch by adding the default zone's offset before dividing. With
     * an offset of 28,800,000 ms, timestamp 144,000,000 becomes 172,800,000, and dividing by
     * 86,400,000 gives day 2.
     */
    private long toDay(long timestamp) {
        int offsets = TimeZone.getDefault().getOffset(timestamp);
        long localTime = timestamp + offsets;
        return localTime / (TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Groups every audit row by account_id and day into one AuditData. Its map gets one
     * audit_<event_name> entry per event with that row's count, and audittime holds the largest
     * timestamp among the group's rows. Returns null when the table is empty, the database is not
     * open, or an error occurs.
     */
    public synchronized List<AuditData> queryAuditAll(long timestamp) {
        Cursor cursor = null;
        List<AuditData> auditDatas = null;
        try {
            cursor = query(TABLE_AUDIT, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    auditDatas = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            String accountId_db = cursor.getString(cursor.getColumnIndex("account_id"));
                            long count_db = cursor.getLong(cursor.getColumnIndex("count"));
                            long day_db = cursor.getLong(cursor.getColumnIndex("day"));
                            String eventname_db = cursor.getString(cursor.getColumnIndex("event_name"));
                            long timestamp_db = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            int length = auditDatas.size();
                            if (length != 0) {
                                boolean hasValue = false;
                                // Linear search over the groups built so far; cost grows with rows
                                // times groups.
                                for (int i = 0; i < length; i++) {
                                    AuditData vo = auditDatas.get(i);
                                    // For example, rows (a, 5, login, 3, 100) and (a, 5, pay, 1,
                                    // 200) merge into one entry with audit_login 3, audit_pay 1
                                    // and audittime 200.
                                    if (accountId_db.equals(vo.mAccountId) && day_db == vo.mDay) {
                                        if (vo.mTimestamp < timestamp_db) {
                                            vo.mTimestamp = timestamp_db;
                                            vo.map.put("audittime", timestamp_db);
                                        }
                                        // Within one group each event_name appears once, because
                                        // insertOrUpdateAudit keeps one row per account, day and
                                        // event, so this put does not overwrite an earlier event.
                                        vo.map.put("audit_" + eventname_db, count_db);
                                        hasValue = true;
                                        break;
                                    }
                                }
                                // No group matched account and day, so a new group starts from
                                // this row.
                                if (!hasValue) {
                                    AuditData vo = new AuditData();
                                    vo.mAccountId = accountId_db;
                                    vo.mDay = day_db;
                                    vo.mTimestamp = timestamp_db;
                                    vo.map = new HashMap<String, Object>();
                                    vo.map.put("audit_" + eventname_db, count_db);
                                    vo.map.put("audittime", timestamp_db);
                                    auditDatas.add(vo);
                                }
                            } else {
                                AuditData vo = new AuditData();
                                vo.mAccountId = accountId_db;
                                vo.mDay = day_db;
                                vo.mTimestamp = timestamp_db;
                                vo.map = new HashMap<String, Object>();
                                vo.map.put("audit_" + eventname_db, count_db);
                                vo.map.put("audittime", timestamp_db);
                                auditDatas.add(vo);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return auditDatas;
    }

    /**
     * 删除 day 在指定日期前的所有数据
     */
    public synchronized void washOldData(long timestamp) {
        // Rows whose day is strictly below the local day of timestamp are removed, so that day
        // itself is kept. Goes through delete, so a closed handle is opened again first.
        long days = toDay(timestamp);
        delete(TABLE_AUDIT, "day <? ", new String[]{days + ""});
    }

    /**
     * Returns null instead of throwing when the database is not open; every caller checks the
     * cursor for null and must close it.
     */
    private synchronized Cursor query(String tableName, String[] columns, String selection,
                                      String[] selectionArgs, String orderBy) {
        if (tableName == null)
            throw new IllegalArgumentException("tableName:null");

        Cursor cursor = null;
        if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
            cursor = mSQLiteDatabase.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
        } else {
            CommonUtil.loge(TAG, "Did you call method 'open' before you call this method?");
        }
        return cursor;
    }

    /**
     * Unlike delete, returns the number of rows removed, with -1 when the database is not open,
     * and never reopens the handle.
     */
    public synchronized int deleteAudit(String tableName, String whereClause, String[] whereArgs) {
        int count = -1;
        if (tableName == null)
            throw new IllegalArgumentException("tableName:null");
        if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
            count = mSQLiteDatabase.delete(tableName, whereClause, whereArgs);
        } else {
            CommonUtil.loge(TAG, "Did you call method 'open' before you call this method?");
        }
        return count;
    }

    public synchronized int update(String tableName, ContentValues initialValues, String whereClause,
                                   String[] whereArgs) {
        int count = -1;
        if (tableName == null)
            throw new IllegalArgumentException("tableName:null");

        if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
            count = mSQLiteDatabase.update(tableName, initialValues, whereClause, whereArgs);
        } else {
            CommonUtil.loge(TAG, "Did you call method 'open' before you call this method?");
        }
        return count;
    }

    /**
     * Returns 0 when there is no handle or the cursor has no first row.
     */
    private synchronized int queryCount(String tableName) {
        int count = 0;
        if (mSQLiteDatabase == null) {
            CommonUtil.loge(TAG, "Did you call method 'open' before you call this method?");
        } else {
            if (!mSQLiteDatabase.isOpen()) {
                open();
            }
            String countQuery = "SELECT COUNT(*) FROM " + tableName;
            // COUNT(*) always yields exactly one row, read from column 0.
            Cursor cursor = mSQLiteDatabase.rawQuery(countQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
                cursor.close();
            }

        }
        return count;
    }
}
