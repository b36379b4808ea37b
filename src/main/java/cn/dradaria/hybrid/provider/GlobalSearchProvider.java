/*
 * Answers search suggestion queries by sending the query text to getSearchRpk and turning its JSON
 * reply into a MatrixCursor of suggestion rows. For each result whose MinPlatformVersion is at
 * most 1000, the icon Uri and a callback go to k.a. That callback saves the received bitmap to a
 * local file if it is not there yet and adds the row, or on error adds the row with an empty icon.
 * query counts outstanding items in an AtomicInteger and blocks until it reaches zero before
 * returning the cursor. Insert, update, delete and getType do nothing.
 */
package cn.dradaria.hybrid.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.hybrid.net.NubiaApiStore;
import cn.dradaria.hybrid.util.BitmapUtil;
import cn.dradaria.hybrid.util.FileSizeFormat;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.brivirel.c.b.k;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  全局搜索 provider
 * 
 * 
 */
public class GlobalSearchProvider extends ContentProvider {
    private static final String TAG = "GlobalSearchProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Without selection args there is no query text, so null is returned; only the first
        // argument is used.
        if (selectionArgs != null) {
            final String query = selectionArgs[0];
            String limit = uri.getQueryParameter("limit");
            // Defaults to 20 results: a missing limit makes Integer.valueOf throw and the empty
            // catch keeps 20, while limit=5 gives 5.
            int count = 20;
            try {
                count = Integer.valueOf(limit);
            } catch (Exception e) {
            }

            try {
                // Reads the whole reply body as a string. An IOException or any other failure,
                // including a malformed reply, is logged and the method falls through to return
                // null.
                String parsed = NubiaApiStore.getSearchRpk(query, count).body().string();
                Log.d(TAG, " GlobalSearchProvider query parsed = " + parsed);
                JSONObject jsonObj = new JSONObject(parsed);
                int stateCode = jsonObj.optInt("StateCode");
                String[] cols = new String[] {
                        BaseColumns._ID,
                        SearchManager.SUGGEST_COLUMN_TEXT_1,
                        SearchManager.SUGGEST_COLUMN_TEXT_2,
                        SearchManager.SUGGEST_COLUMN_ICON_1,
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                        SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };
                // Only StateCode 1 with a non-empty Data array produces a cursor; any other code
                // or an empty array returns null.
                if (stateCode == 1) {
                    JSONArray dataArray = jsonObj.optJSONArray("Data");
                    if (dataArray != null && dataArray.length() > 0) {
                        final int size = dataArray.length();
                        final MatrixCursor cursor = new MatrixCursor(cols);
                        // Starts at the item count. Each item decrements it from onResult, from
                        // onError or from the skip branch.
                        final AtomicInteger pending = new AtomicInteger(size);
                        for (int i = 0; i < size; i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            final String rpkName = item.optString("RpkName");
                            final String rpkPackageName = item.optString("RpkPackage");
                            final JSONObject rpkItemVo = item.optJSONObject("RpkItemVo");
                            // RpkItemVo and RpkItemRecordVo are dereferenced without checks, so an
                            // item lacking either throws, and the generic catch makes the whole
                            // query return null.
                            int versionCode = rpkItemVo.optInt("VersionCode");
                            JSONObject rpkItemRecordVo = rpkItemVo.optJSONObject("RpkItemRecordVo");
                            final String icon = rpkItemRecordVo.optString("Icon");
                            long rpkSize = rpkItemRecordVo.optLong("RpkSize");
                            String simpleDesc = rpkItemRecordVo.optString("SimpleDesc");
                            long minPlatformVersion = rpkItemRecordVo.optLong("MinPlatformVersion");
                            String rpkPath = item.optString("rpkPath");
                            String rpkKeyword = item.optString("rpkKeyword");
                            // The row id is the item's index in Data, copied to a final local so
                            // the callback can use it.
                            final int id = i;
                            final String source = generateSource(versionCode, rpkPath);
                            // Joins the non-empty keyword and description, each followed by " | ",
                            // in front of the formatted size; keyword game with an empty
                            // description gives "game | " followed by the size.
                            final String text2 = (TextUtils.isEmpty(rpkKeyword) ? "" : rpkKeyword + " | ")
                                    + (TextUtils.isEmpty(simpleDesc) ? "" : simpleDesc + " | ")
                                    + FileSizeFormat.formatSize(rpkSize);
                            // Items whose MinPlatformVersion exceeds 1000 never reach the cursor.
                            if (minPlatformVersion <= 1000) {
                                k.a(getContext(), Uri.parse(icon), new k.a() {
                                    @Override
                                    public void onResult(Bitmap bitmap) {
                                        String destFilePath = BitmapUtil.getSaveFilePathByUrl(icon);
                                        Log.d(TAG, " GlobalSearchProvider query destFilePath = " + destFilePath);
                                        // An existing file at the destination path is reused, so
                                        // the bitmap is written only when no copy is there yet.
                                        if (!new File(destFilePath).exists()) {
                                            BitmapUtil.saveBitmap(bitmap, new File(destFilePath));
                                        }
                                        cursor.addRow(new Object[] { id, rpkName, text2,
                                                "file://" + destFilePath, rpkPackageName, source });
                                        Log.d(TAG, "onResult: " + destFilePath);
                                        pending.decrementAndGet();
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        throwable.printStackTrace();
                                        // On failure the row is still added, with an empty icon,
                                        // and pending still drops, so the wait loop can end.
                                        cursor.addRow(new Object[] { id, rpkName, text2, "",
                                                rpkPackageName, source });
                                        Log.d(TAG, "onResult: error");
                                        pending.decrementAndGet();
                                    }
                                });
                            } else {
                                // skipped items get no callback, so they must not be waited for
                                pending.decrementAndGet();
                            }
                        }
                        // The query thread stays here, checking every 200 ms, until pending
                        // reaches zero, so the cursor is returned only once every counted item has
                        // finished.
                        while (pending.get() != 0) {
                            synchronized (this) {
                                Thread.sleep(200);
                            }
                        }
                        Log.d(TAG, "onResult: return");
                        return cursor;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, " GlobalSearchProvider IOException e = " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, " GlobalSearchProvider query ex = " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * Builds the intent extra JSON from fixed packageName and type values plus an extra object
     * holding the item's versionCode and path. On a JSONException the trace is printed and
     * whatever was put so far is returned.
     */
    private String generateSource(int versionCode, String path) {
        JSONObject object = new JSONObject();
        try {
            object.put("packageName", "cn.dradaria.quicksearchbox");
            object.put("type", "quicksearchbox_search");

            JSONObject extra = new JSONObject();
            extra.put("versionCode", versionCode);
            extra.put("path", path);
            object.put("extra", extra);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
