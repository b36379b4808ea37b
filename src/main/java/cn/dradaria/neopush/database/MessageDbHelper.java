/*
 * Stores incoming push messages in the messages table and records, for each one, whether it was
 * notified, clicked or passed through, plus a special flag. Each database method borrows the
 * shared connection from DatabaseHelper.openDatabase and returns it with closeDatabase. All of
 * them are static synchronized on this class, so they run one at a time in a process; only
 * toContentValues, which does no I/O, is not. cacheNewMessage inserts a message once per message
 * id after pruning old rows. The readers turn matching rows into Bundles, and
 * getPassThroughMessages and getClickedMessage then set a flag so the same rows are not returned
 * again.
 */
package cn.dradaria.neopush.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.protocol.model.message.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class MessageDbHelper {

    /**
     * Column names shared with the CREATE TABLE statement in DatabaseHelper; through BaseColumns,
     * _ID names the autoincrement key column "_id".
     */
    public static class MessageColumns implements BaseColumns {

        /**
         * Puts the newest insert first, because autoincrement ids only grow.
         */
        public static final String DEFAULT_SORT_ORDER = "_id DESC";

        /**
         * message id.
         */
        public static final String MESSAGE_ID = "message_id";

        /**
         * insert time.
         */
        public static final String INSERT_TIME = "insert_time";

        /**
         * actual notify id.
         */
        public static final String ACTUAL_NOTIFY_ID = "actual_notify_id";

        /**
         * content.
         */
        public static final String CONTENT = "content";

        /**
         * title.
         */
        public static final String TITLE = "title";

        /**
         * description.
         */
        public static final String DESCRIPTION = "description";

        /**
         * notify id for android notification.
         */
        public static final String NOTIFY_ID = "notify_id";

        /**
         * notify type flags.
         */
        public static final String NOTIFY_TYPE = "notify_type";

        /**
         * callback package name.
         */
        public static final String PACKAGE_NAME = "package_name";

        /**
         * show time.
         */
        public static final String SHOW_TIME = "show_time";

        /**
         * overdate time.
         */
        public static final String OVERDATETIME = "overdate_time";

        /**
         * special message flag.
         */
        public static final String SPEC_MSG = "spec_msg";

        /**
         * notify flag.
         */
        public static final String HAS_NOTIFIED = "has_notified";

        /**
         * clicked flag.
         */
        public static final String HAS_CLICKED = "has_clicked";

        /**
         * pass through flag.
         */
        public static final String HAS_PASSTHROUGHED = "has_passthroughed";

        /**
         * extra content data.
         */
        public static final String EXTRA = "extra";

        /**
         * message sub type, 1:passthrough.
         */
        public static final String MESSAGE_SUB_TYPE = "message_sub_type";
    }

    /**
     * Returns true when at least one row carries this message id. A null cursor also yields false.
     */
    public synchronized static boolean ifMessageExits(Context context,
            long messageId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        Cursor localCursor = null;
        boolean result = false;
        String whereStr = MessageColumns.MESSAGE_ID + "=" + messageId;
        try {
            localCursor = db.query(DatabaseHelper.MESSAGE_TABLE_NAME, null,
                    whereStr, null, null, null, null);
            if (null != localCursor) {
                if (localCursor.getCount() > 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } finally {
            if (null != localCursor) {
                localCursor.close();
            }
            // Runs in finally so the reference count is returned even if the query throws.
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        return result;
    }

    /**
     * Returns the insert_time, in milliseconds, of the newest row with this actual notify id, or
     * -1 when no row matches. Rows stored without an actual notify id hold -1, so passing -1 finds
     * the newest of those.
     */
    public synchronized static long getLastNotifyTime(Context context,
            long actualNotifyId) {
        long time = -1;

        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        Cursor localCursor = null;
        String whereStr = MessageColumns.ACTUAL_NOTIFY_ID + "="
                + actualNotifyId;
        // Sorting newest first lets the method read only the first row.
        String orderBy = MessageColumns.INSERT_TIME + " DESC";
        try {
            localCursor = db.query(DatabaseHelper.MESSAGE_TABLE_NAME, null,
                    whereStr, null, null, null, orderBy);
            if (localCursor == null) {
                time = -1;
            } else if (!localCursor.moveToFirst()) {
                time = -1;
            } else {
                time = localCursor.getLong(localCursor
                        .getColumnIndex(MessageColumns.INSERT_TIME));
            }
        } finally {
            if (null != localCursor) {
                localCursor.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        return time;
    }

    /**
     * Returns false for null content or for a message id already stored, and true once a new row
     * has been inserted. The synchronized lock is reentrant, so calling the synchronized
     * ifMessageExits from here does not block.
     */
    public synchronized static boolean cacheNewMessage(Context context,
            MessageContent content) {
        boolean ret = false;
        if (content != null) {
            if (!ifMessageExits(context, content.messageId)) {
                NeoLog.i("MessageDbHelper cacheNewMessage not exits");
                // ifMessageExits has already opened and closed its own reference, so a fresh one
                // is taken here for the prune and the insert.
                SQLiteDatabase db = DatabaseHelper.getInstance(context)
                        .openDatabase();
                // Pruning runs on each new insert, so the table only ever holds roughly the last
                // 14 days of messages.
                removeOutDateMessage(db);
                ContentValues value = toContentValues(content);
                db.insert(DatabaseHelper.MESSAGE_TABLE_NAME, null, value);
                DatabaseHelper.getInstance(context).closeDatabase();
                ret = true;
            } else {
                NeoLog.i("MessageDbHelper cacheNewMessage exits");
            }
        } else {
            NeoLog.i("MessageDbHelper cacheNewMessage exits");
        }
        return ret;
    }

    /**
     * Works on a connection the caller has already opened and does not open or close one itself.
     * It deletes rows whose insert_time is more than 14 days old: 14 × 86,400,000 = 1,209,600,000
     * ms before now. Rows with a NULL insert_time fail the comparison and are kept.
     */
    public synchronized static void removeOutDateMessage(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        String whereStr = MessageColumns.INSERT_TIME
                + "<"
                + (System.currentTimeMillis() - 14 * DateUtils.DAY_IN_MILLIS);
        db.delete(DatabaseHelper.MESSAGE_TABLE_NAME, whereStr, null);
    }

    /**
     * Empties the table but leaves its schema; a null context returns before any database access.
     */
    public synchronized static void removeAllMessage(Context context) {
        if (context == null) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        db.delete(DatabaseHelper.MESSAGE_TABLE_NAME, null, null);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Maps a message to a full row. insert_time is the current time in milliseconds and spec_msg
     * always starts at 0. The three state flags are set from the sub type, so every new row has
     * exactly one pending flag at 0.
     */
    public static ContentValues toContentValues(MessageContent content) {
        ContentValues values = new ContentValues();
        values.put(MessageColumns.CONTENT, content.content);
        values.put(MessageColumns.DESCRIPTION, content.description);
        values.put(MessageColumns.MESSAGE_ID, content.messageId);
        values.put(MessageColumns.MESSAGE_SUB_TYPE, content.type);
        values.put(MessageColumns.TITLE, content.title);
        values.put(MessageColumns.NOTIFY_ID, content.notifyId);
        values.put(MessageColumns.NOTIFY_TYPE, content.notifyType);
        values.put(MessageColumns.PACKAGE_NAME, content.packageName);
        values.put(MessageColumns.SHOW_TIME, content.showtime);
        values.put(MessageColumns.OVERDATETIME, content.overDatetime);
        values.put(MessageColumns.SPEC_MSG, 0);
        NeoLog.i("luzhi", "not notify OVERdateTime " + content.overDatetime);
        values.put(MessageColumns.EXTRA, content.extra);
        values.put(MessageColumns.INSERT_TIME, System.currentTimeMillis());
        // only messages with notify type bit 2 or 4 get an actual notify id
        if ((content.notifyType & 2) == 0
                && (content.notifyType & 4) == 0) {
            values.put(MessageColumns.ACTUAL_NOTIFY_ID, -1);
        } else {
            values.put(MessageColumns.ACTUAL_NOTIFY_ID, AppUtil
                    .generateActualNotifyId(content.packageName,
                            content.notifyId, content.type));
        }
        // A sub type 1 message starts as clicked and notified with passthrough pending. Any other
        // type starts as passed through with notify and click pending. So sub type 1 rows are only
        // ever picked up by the passthrough query.
        values.put(MessageColumns.HAS_CLICKED,
                content.type == 1 ? 1
                        : 0);
        values.put(MessageColumns.HAS_NOTIFIED,
                content.type == 1 ? 1
                        : 0);
        values.put(MessageColumns.HAS_PASSTHROUGHED,
                content.type == 1 ? 0
                        : 1);
        return values;
    }

    /**
     * Sets has_notified on every row with this message id. This clears the pending notify state
     * that getNotNotifyMessages selects on.
     */
    public synchronized static void notifyMessage(Context context,
            long messageId) {
        ContentValues values = new ContentValues();
        values.put(MessageColumns.HAS_NOTIFIED, 1);
        String where = MessageColumns.MESSAGE_ID + "=" + messageId;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        db.update(DatabaseHelper.MESSAGE_TABLE_NAME, values, where, null);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Setting spec_msg to 1 hides the message from getNotNotifyMessages when it is called with
     * isAllUnprocessedMessage false.
     */
    public synchronized static void updateMessageFlag(Context context,
            long messageId) {
        ContentValues values = new ContentValues();
        values.put(MessageColumns.SPEC_MSG, 1);
        String where = MessageColumns.MESSAGE_ID + "=" + messageId;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        db.update(DatabaseHelper.MESSAGE_TABLE_NAME, values, where, null);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Marks the message clicked so a later getClickedMessage for the same id returns null.
     */
    private synchronized static void clickNotifyMessage(Context context,
            long messageId) {
        ContentValues values = new ContentValues();
        values.put(MessageColumns.HAS_CLICKED, 1);
        String where = MessageColumns.MESSAGE_ID + "=" + messageId;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        db.update(DatabaseHelper.MESSAGE_TABLE_NAME, values, where, null);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * A null or empty list returns before any database access, which also avoids building an empty
     * "in ()" clause.
     */
    private synchronized static void passthroughMessage(Context context,
            List<Long> ids) {
        if (ids == null || ids.size() <= 0) {
            return;
        }
        // Joins the ids with commas and no trailing separator; for example [3, 7, 9] gives
        // message_id in (3,7,9).
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < ids.size(); i++) {
            if (i == ids.size() - 1) {
                buffer.append(ids.get(i));
            } else {
                buffer.append(ids.get(i)).append(",");
            }
        }
        String where = MessageColumns.MESSAGE_ID + " in (" + buffer + ")";
        NeoLog.i("zpy", "passthroughMessage where=" + where);
        ContentValues values = new ContentValues();
        values.put(MessageColumns.HAS_PASSTHROUGHED, 1);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        db.update(DatabaseHelper.MESSAGE_TABLE_NAME, values, where, null);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns sub type 1 messages for one package that are not yet passed through and not expired,
     * newest first. Each row becomes a nested Bundle under "message_1", "message_2" and so on. The
     * rows returned are then marked passed through, so each is delivered only once. Returns null
     * when nothing matches.
     */
    public synchronized static Bundle getPassThroughMessages(Context context,
            String packageName) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        Bundle parentBundle = null;
        Cursor localCursor = null;
        List<Long> ids = new ArrayList<Long>();
        try {
            // overdate_time is compared against the current time in seconds, not milliseconds: at
            // 5,000,000 ms the bound is 5,000, and rows with overdate_time of 5,000 or more are
            // kept.
            String whereStr = MessageColumns.HAS_PASSTHROUGHED
                    + " = 0 and "
                    + MessageColumns.MESSAGE_SUB_TYPE
                    + " = 1 and "
                    + MessageColumns.PACKAGE_NAME
                    + " = ?"
                    + " and "
                    + MessageColumns.OVERDATETIME
                    + " >= "
                    + (System.currentTimeMillis() / 1000);
            NeoLog.i("zpy", "getPassThroughMessages == " + whereStr);
            String sortOrder = MessageColumns.INSERT_TIME + " DESC";
            // A null packageName is bound as the text "null", so it never matches a row stored
            // with a NULL package name.
            localCursor = db.query(DatabaseHelper.MESSAGE_TABLE_NAME, null,
                    whereStr, new String[] {String.valueOf(packageName)},
                    null, null, sortOrder);
            if (localCursor == null) {
                // Returning inside try still runs the finally block, so the connection is
                // released; the marking step below is skipped.
                return null;
            }
            if (!localCursor.moveToFirst()) {
                return null;
            }
            NeoLog.i("zpy", "getPassThroughMessages cursor count== "
                    + localCursor.getCount());
            parentBundle = new Bundle();
            int count = 0;
            Bundle bundle = null;
            do {
                count++;
                bundle = new Bundle();
                bundle.putString("package_name", localCursor
                        .getString(localCursor
                                .getColumnIndex(MessageColumns.PACKAGE_NAME)));
                bundle.putString("content", localCursor.getString(localCursor
                        .getColumnIndex(MessageColumns.CONTENT)));
                bundle.putString("description", localCursor.getString(localCursor
                        .getColumnIndex(MessageColumns.DESCRIPTION)));
                long messageId = localCursor.getLong(localCursor
                        .getColumnIndex(MessageColumns.MESSAGE_ID));
                // Ids are gathered here so the rows can be flagged after the cursor and connection
                // are released.
                ids.add(messageId);
                bundle.putLong("message_id", messageId);
                bundle.putInt("notify_type", localCursor.getInt(localCursor
                        .getColumnIndex(MessageColumns.NOTIFY_TYPE)));
                bundle.putInt("notify_id", localCursor.getInt(localCursor
                        .getColumnIndex(MessageColumns.NOTIFY_ID)));
                bundle.putInt("message_type", localCursor.getInt(localCursor
                        .getColumnIndex(MessageColumns.MESSAGE_SUB_TYPE)));
                bundle.putString("title", localCursor.getString(localCursor
                        .getColumnIndex(MessageColumns.TITLE)));
                bundle.putString("extra", localCursor.getString(localCursor
                        .getColumnIndex(MessageColumns.EXTRA)));
                // The counter starts at 1 and follows the query's newest-first order, so
                // "message_1" is the most recent row.
                parentBundle.putBundle("message_" + count, bundle);
            } while (localCursor.moveToNext());
        } finally {
            if (null != localCursor) {
                localCursor.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }

        // Runs after the finally block has closed this method's reference; passthroughMessage
        // takes its own reference.
        passthroughMessage(context, ids);

        if (parentBundle != null) {
            NeoLog.i("MessageDbHelper parentBundle=" + parentBundle.toString());
        }
        return parentBundle;
    }

    /**
     * Returns messages that still have notify or passthrough pending, newest first, as nested
     * "message_N" Bundles, or null when nothing matches. Unlike getPassThroughMessages it sets no
     * flags, so the same rows come back on every call until notifyMessage or passthroughMessage is
     * called for them.
     */
    public synchronized static Bundle getNotNotifyMessages(Context context,
            boolean isAllUnprocessedMessage) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        Bundle parentBundle = null;
        Cursor localCursor = null;
        List<Long> idlist = new ArrayList<Long>();
        try {
            String where = "";
            where = isAllUnprocessedMessage ? MessageColumns.HAS_NOTIFIED
                    + " = 0 or " + MessageColumns.HAS_PASSTHROUGHED + " = 0"
                    : "( " + MessageColumns.HAS_NOTIFIED + " = 0 or "
                            + MessageColumns.HAS_PASSTHROUGHED + " = 0 )" + " and "
                            + MessageColumns.SPEC_MSG + " = 0";
            String orderBy = MessageColumns.INSERT_TIME + " DESC";
            localCursor = db.query(DatabaseHelper.MESSAGE_TABLE_NAME, null,
                    where, null, null, null, orderBy);
            if (localCursor == null) {
                return null;
            }
            if (!localCursor.moveToFirst()) {
                return null;
            }
            parentBundle = new Bundle();
            int count = 0;
            Bundle bundle = null;
            do {
                count++;
                bundle = new Bundle();
                bundle.putString("package_name", localCursor
                        .getString(localCursor
                                .getColumnIndex(MessageColumns.PACKAGE_NAME)));
                bundle.putString("content", localCursor.getString(localCursor
                        .getColumnIndex(MessageColumns.CONTENT)));
                bundle.putString("description", localCursor.getString(localCursor
                        .getColumnIndex(MessageColumns.DESCRIPTION)));
                long messageId = localCursor.getLong(localCursor
                        .getColumnIndex(MessageColumns.MESSAGE_ID));
                idlist.add(messageId);
                bundle.putLong("message_id", messageId);
                bundle.putInt("notify_type", localCursor.getInt(localCursor
                        .getColumnIndex(MessageColumns.NOTIFY_TYPE)));
                bundle.putInt("notify_id", localCursor.getInt(localCursor
                        .getColumnIndex(MessageColumns.NOTIFY_ID)));
                bundle.putInt("message_type", localCursor.getInt(localCursor
                        .getColumnIndex(MessageColumns.MESSAGE_SUB_TYPE)));
                bundle.putString("title", localCursor.getString(localCursor
                        .getColumnIndex(MessageColumns.TITLE)));
                // The stored show_time is exposed under the key "notify_time", and overdate_time
                // is passed on unchanged.
                bundle.putLong("notify_time", localCursor.getLong(localCursor
                        .getColumnIndex(MessageColumns.SHOW_TIME)));
                bundle.putLong("overdate_time", localCursor.getLong(localCursor
                        .getColumnIndex(MessageColumns.OVERDATETIME)));
                bundle.putString("extra", localCursor.getString(localCursor
                        .getColumnIndex(MessageColumns.EXTRA)));
                parentBundle.putBundle("message_" + count, bundle);
            } while (localCursor.moveToNext());
        } finally {
            if (null != localCursor) {
                localCursor.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        if (parentBundle != null) {
            NeoLog.i("MessageDbHelper parentBundle=" + parentBundle.toString());
        }
        return parentBundle;
    }

    /**
     * Looks up one unclicked message with a sub type other than 1, matching both this id and
     * package. It returns the row's fields as a single flat Bundle with message_num 1, or null
     * when there is no match. A hit is marked clicked, so a second call for the same id returns
     * null.
     */
    public synchronized static Bundle getClickedMessage(Context context,
            String packageName, long messageId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        Bundle parentBundle = null;
        Cursor localCursor = null;
        long newMessageId = -1;
        try {
            // Sub type 1 rows are excluded here, and toContentValues also stores them as already
            // clicked, so they can never be returned by this lookup.
            String whereStr = MessageColumns.HAS_CLICKED
                    + " = 0 and "
                    + MessageColumns.MESSAGE_SUB_TYPE
                    + " <> 1 and "
                    + MessageColumns.MESSAGE_ID
                    + " = "
                    + messageId
                    + " and "
                    + MessageColumns.PACKAGE_NAME
                    + " = ?";
            NeoLog.i("zpy", "getClickedMessage == " + whereStr);
            String sortOrder = MessageColumns.INSERT_TIME + " DESC";
            localCursor = db.query(DatabaseHelper.MESSAGE_TABLE_NAME, null,
                    whereStr, new String[] {String.valueOf(packageName)},
                    null, null, sortOrder);
            if (localCursor == null) {
                return null;
            }
            if (!localCursor.moveToFirst()) {
                return null;
            }
            NeoLog.i("zpy", "getClickedMessage cursor count== "
                    + localCursor.getCount());
            parentBundle = new Bundle();
            parentBundle.putString("package_name", localCursor
                    .getString(localCursor
                            .getColumnIndex(MessageColumns.PACKAGE_NAME)));
            parentBundle.putString("content", localCursor.getString(localCursor
                    .getColumnIndex(MessageColumns.CONTENT)));
            parentBundle.putString("description", localCursor.getString(localCursor
                    .getColumnIndex(MessageColumns.DESCRIPTION)));
            newMessageId = localCursor.getLong(localCursor
                    .getColumnIndex(MessageColumns.MESSAGE_ID));
            parentBundle.putLong("message_id", newMessageId);
            parentBundle.putInt("message_num", 1);
            parentBundle.putInt("notify_type", localCursor.getInt(localCursor
                    .getColumnIndex(MessageColumns.NOTIFY_TYPE)));
            parentBundle.putInt("notify_id", localCursor.getInt(localCursor
                    .getColumnIndex(MessageColumns.NOTIFY_ID)));
            parentBundle.putInt("message_type", localCursor.getInt(localCursor
                    .getColumnIndex(MessageColumns.MESSAGE_SUB_TYPE)));
            parentBundle.putString("title", localCursor.getString(localCursor
                    .getColumnIndex(MessageColumns.TITLE)));
            parentBundle.putString("extra", localCursor.getString(localCursor
                    .getColumnIndex(MessageColumns.EXTRA)));
        } finally {
            if (null != localCursor) {
                localCursor.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        // newMessageId stays -1 when no row matched. A matched row whose message id is zero or
        // below is returned but not marked clicked. The marking runs after the finally block has
        // released this method's connection reference.
        if (newMessageId > 0) {
            clickNotifyMessage(context, messageId);
        }
        return parentBundle;
    }
}
