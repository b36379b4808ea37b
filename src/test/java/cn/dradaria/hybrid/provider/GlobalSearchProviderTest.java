/*
 * Checks the search-suggestion provider against a local StoreServer that serves files under
 * stubs/data/store. setUp points HttpConstant.STORE_URL at a fresh server and builds the provider,
 * and tearDown stops the server. search passes the keyword as the only selection argument on the
 * suggest URI with limit 5. Each result row is read through the SearchManager suggestion columns:
 * title, summary line, package as intent data, local icon file and a JSON source extra.
 */
package cn.dradaria.hybrid.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import cn.dradaria.hybrid.net.HttpConstant;

import java.io.File;

import localserver.StoreServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchProviderTest {
    private StoreServer store;
    private GlobalSearchProvider provider;

    @Before
    public void setUp() throws Exception {
        store = new StoreServer(new File("stubs/data/store"));
        // STORE_URL is static, so it is set again for each test; a value left from before would
        // point at a stopped server.
        HttpConstant.STORE_URL = store.getUrl();
        provider = Robolectric.setupContentProvider(GlobalSearchProvider.class, "cn.dradaria.hybrid.search");
    }

    @After
    public void tearDown() {
        store.stop();
    }

    private Cursor search(String keyword) {
        // A null keyword gives a null selection array, not an array holding null.
        return provider.query(Uri.parse("content://cn.dradaria.hybrid.search/search_suggest_query?limit=5"),
                null, null, keyword == null ? null : new String[] {keyword}, null);
    }

    @Test
    public void keywordGivesOneSuggestionPerUsableQuickApp() throws Exception {
        // Two apps match "game"; the one that needs platform 1040 is left out.
        Cursor cursor = search("game");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Puzzle Garden", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The summary joins keyword, short description and size with " | ". The size is formatted
        // text: 2M here, and 0B for the zero-size app below.
        assertEquals("game | Grow flowers by matching tiles | 2M",
                cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        assertEquals("com.example.puzzle", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        String icon = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1));
        // The icon column holds a URI whose path must already be an existing local file when the
        // row is returned.
        assertTrue(icon, new File(Uri.parse(icon).getPath()).isFile());
        JSONObject source = new JSONObject(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
        assertEquals("quicksearchbox_search", source.getString("type"));
        assertEquals(3, source.getJSONObject("extra").getInt("versionCode"));
        // The source JSON carries the store record's version code and in-app path, along with the
        // search type.
        assertEquals("game/start", source.getJSONObject("extra").getString("path"));
    }

    @Test
    public void noKeywordNoMatchOrAnUnusableReplyGiveNull() {
        assertNull(search(null));
        assertNull(search("nothing like this"));
        // With STORE_URL pointed at the icons folder the reply cannot be used, and that must also
        // give null rather than an empty cursor.
        HttpConstant.STORE_URL = store.getUrl() + "/icons";
        assertNull(search("game"));
    }

    @Test
    public void anIconThatFailsStillGivesARowWithoutIcon() throws Exception {
        // Writes a one-app catalogue under target/ whose icon path has no file behind it, then
        // restarts the server on it.
        File broken = new File("target/store-broken");
        broken.mkdirs();
        java.nio.file.Files.write(new File(broken, "apps.json").toPath(),
                ("[{\"RpkName\":\"Lost\",\"RpkPackage\":\"com.example.lost\",\"rpkPath\":\"\",\"rpkKeyword\":\"\","
                        + "\"VersionCode\":1,\"Icon\":\"icons/missing.png\",\"RpkSize\":0,\"SimpleDesc\":\"\","
                        + "\"MinPlatformVersion\":0}]").getBytes("UTF-8"));
        store.stop();
        store = new StoreServer(broken);
        HttpConstant.STORE_URL = store.getUrl();
        Cursor cursor = search("lost");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The failed icon leaves an empty string in the icon column. With an empty keyword and
        // description, only the size "0B" remains in the summary.
        assertEquals("", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
        assertEquals("0B", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        assertFalse(cursor.moveToNext());
    }
}
