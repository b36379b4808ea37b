/*
 * Routes content-provider calls to a list of table objects, each owning a block of URI match
 * codes. Table classes put their URI paths into a shared static map when they are loaded. init
 * creates the database helper and the three tables, loading those classes if nothing did earlier.
 * onCreate then copies the map into the UriMatcher and hands the tables to the helper, so init
 * must run before onCreate or the helper is null and the matcher has no paths. Each call matches
 * the URI to a code and lets the first table whose respond accepts it do the work.
 */
package cn.dradaria.hybrid.persistence;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.brivirel.persistence.e;

public class NubiaProvider extends ContentProvider {
    private static String AUTHORITY = "cn.dradaria.hybrid.provider";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Path-to-code pairs collected from table static initializers until onCreate registers them
     * with MATCHER.
     */
    private static final Map<String, Integer> sUriMatchMap = new HashMap<>();
    private static int BASE_MATCH_CODE = 0;

    /**
     * Searched in insertion order by every dispatching method.
     */
    private static List<e> sTables = new ArrayList<e>();
    public static NuDatabaseHelper mDBHelper;

    public static String getAuthority() {
        return AUTHORITY;
    }

    public static void addURIMatch(String path, int matchCode) {
        // A repeated path replaces its earlier code, since the map keeps one value per key.
        sUriMatchMap.put(path, matchCode);
    }

    // Each table reserves its own block of 100 match codes.
    public static int getBaseMatchCode() {
        // Incremented before returning, so the first caller gets 100, the second 200 and so on;
        // the order in which table classes are loaded decides which block each table gets.
        BASE_MATCH_CODE = BASE_MATCH_CODE + 100;
        return BASE_MATCH_CODE;
    }

    public static void addTable(e table) {
        if (table != null) {
            sTables.add(table);
        }
    }

    public static void init(Context context) {
        mDBHelper = new NuDatabaseHelper(context);
        // With init doing the first load, each constructor triggers its class's static block, so
        // ShortcutTable gets base 100, RpkSessionTable 200 and VarTable 300.
        addTable(new ShortcutTable(mDBHelper));
        addTable(new RpkSessionTable(mDBHelper));
        addTable(new VarTable(mDBHelper));
    }

    @Override
    public boolean onCreate() {
        String authority = getAuthority();
        Map<String, Integer> map = sUriMatchMap;
        Iterator<Map.Entry<String, Integer>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            MATCHER.addURI(authority, entry.getKey(), entry.getValue());
        }

        mDBHelper.addTables(sTables);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor result = null;
        // An unregistered URI gives UriMatcher.NO_MATCH (-1), which no table accepts because every
        // block starts at 100 or above, so null is returned.
        int matchCode = MATCHER.match(uri);
        for (e table : sTables) {
            if (table.respond(matchCode)) {
                result = table.query(matchCode, uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        int matchCode = MATCHER.match(uri);
        for (e table : sTables) {
            if (table.respond(matchCode)) {
                result = table.insert(matchCode, uri, values);
                break;
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Stays 0 when no table claims the code.
        int result = 0;
        int matchCode = MATCHER.match(uri);
        for (e table : sTables) {
            if (table.respond(matchCode)) {
                result = table.update(matchCode, uri, values, selection, selectionArgs);
                break;
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        int matchCode = MATCHER.match(uri);
        for (e table : sTables) {
            if (table.respond(matchCode)) {
                result = table.delete(matchCode, uri, selection, selectionArgs);
                break;
            }
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes from the responding table; null if none responds.
        String result = null;
        int matchCode = MATCHER.match(uri);
        for (e table : sTables) {
            if (table.respond(matchCode)) {
                result = table.getType(matchCode, uri);
                break;
            }
        }
        return result;
    }
}
