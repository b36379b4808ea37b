/*
 * Exercises the app's content provider through the resolver. Each table URI must support insert,
 * queries for all rows and for one row by its id URI, update, and delete. Rows missing required
 * columns and unknown URIs must be refused. roundTrip carries the shared steps for every table and
 * takes extra column pairs for tables that need more columns.
 */
package cn.dradaria.hybrid.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NubiaProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Turns alternating column and value arguments into ContentValues; an odd count throws at
     * pairs[i + 1].
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /** Insert, query all and by id, update and delete one row of a table through its URI. */
    private void roundTrip(Uri table, String column, String first, String second, String... others) {
        // Both rows carry the same extra columns, so only the tested column tells them apart. The
        // first row gets first and is tracked by its returned URI, and the second gets "other".
        ContentValues firstRow = values(others);
        firstRow.put(column, first);
        ContentValues otherRow = values(others);
        otherRow.put(column, "other");
        Uri row = resolver.insert(table, firstRow);
        resolver.insert(table, otherRow);
        try (Cursor all = resolver.query(table, null, null, null, null)) {
            assertEquals(2, all.getCount());
        }
        // The update through the row URI must change exactly one row, and the single-column query
        // must then read back second.
        assertEquals(1, resolver.update(row, values(column, second), null, null));
        try (Cursor one = resolver.query(row, new String[] {column}, null, null, null)) {
            assertTrue(one.moveToFirst());
            assertEquals(second, one.getString(0));
            assertEquals(1, one.getCount());
        }
        // Deleting by selection removes "other", then deleting by id URI removes the first row,
        // which leaves the table empty.
        assertEquals(1, resolver.delete(table, column + "=?", new String[] {"other"}));
        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor none = resolver.query(table, null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
    }

    @Test
    public void eachPathReachesItsOwnTable() {
        roundTrip(ShortcutTable.getContentUri(), ShortcutTable.Columns.RPK_PACKAGE_NAME, "com.example.a", "com.example.b");
        roundTrip(RpkSessionTable.getContentUri(), RpkSessionTable.Columns.RPK_PACKAGE_NAME, "com.example.a", "com.example.b");
        // VarTable needs PROPERTY as well as EVENT_NAME, so PROPERTY is passed as an extra pair;
        // the next test shows the insert fails without it.
        roundTrip(VarTable.getContentUri(), VarTable.Columns.EVENT_NAME, "rpk_session", "shortcut",
                VarTable.Columns.PROPERTY, "{\"stamp\":1}");
        assertEquals("content://cn.dradaria.hybrid.provider/event", VarTable.getContentUri().toString());
    }

    @Test
    public void rowsMissingTheirRequiredColumnsAndUnknownUrisAreRefused() {
        // A session row without a package name and an event row without a property both give a
        // null URI. So does any URI outside the known paths, where query also gives null and
        // update and delete count 0.
        assertNull(resolver.insert(RpkSessionTable.getContentUri(), values(RpkSessionTable.Columns.RPK_VERSION, "1")));
        assertNull(resolver.insert(VarTable.getContentUri(), values(VarTable.Columns.EVENT_NAME, "no property")));
        Uri unknown = Uri.parse("content://cn.dradaria.hybrid.provider/unknown");
        assertNull(resolver.insert(unknown, values("_p", "x")));
        assertNull(resolver.query(unknown, null, null, null, null));
        assertEquals(0, resolver.update(unknown, values("_p", "x"), null, null));
        assertEquals(0, resolver.delete(ContentUris.withAppendedId(unknown, 1), null, null));
    }
}
