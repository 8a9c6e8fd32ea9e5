/*
 * Sends updateOrInsert, selectSQL and clearCache requests through the started activity's
 * JavaBridge interface and reads each answer with Answers.of. Writes answer [0] on success or [1]
 * on failure. Selects answer the values followed by an error code. Each test starts a new
 * activity, and the first write creates its table through executeSQLs.
 */
package com.allatra.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allatra.AppRun;
import com.allatra.WIGActivity;
import com.allatra.platformapi.JavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the page's SQL on the app's SQLite file (DatabaseAPI). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * An executeSQLs fragment spliced into requests so the words table exists before rows are
     * written.
     */
    private static final String CREATE = "\"executeSQLs\":[\"CREATE TABLE IF NOT EXISTS words (id TEXT PRIMARY KEY, word TEXT, raw TEXT)\"]";

    @Test
    public void databaseJobStoresAndSelectsRows() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        // dbFields maps each column to a path in each data item: json.id reads the item's id, and
        // json stores the whole item as JSON text.
        bridge.updateOrInsert("{\"resultCallback\":1,\"table\":\"words\"," + CREATE + ","
                + "\"dbFields\":{\"id\":\"json.id\",\"word\":\"json.w\",\"raw\":\"json\"},"
                + "\"data\":[{\"id\":\"1\",\"w\":\"apple\"},{\"id\":\"2\",\"w\":\"pear\"}]}");
        assertEquals("[0]", Answers.of(activity, 1).toString());
        bridge.selectSQL("{\"resultCallback\":2,\"sql\":\"SELECT id, word, raw FROM words ORDER BY id\"}");
        // Rows come back as arrays in the SELECT's column order, followed by error code 0.
        assertEquals("[{\"values\":[[\"1\",\"apple\",\"{\\\"id\\\":\\\"1\\\",\\\"w\\\":\\\"apple\\\"}\"],"
                + "[\"2\",\"pear\",\"{\\\"id\\\":\\\"2\\\",\\\"w\\\":\\\"pear\\\"}\"]]},0]", Answers.of(activity, 2).toString());
        assertTrue(activity.getDatabasePath("allatraCache.db").isFile());
    }

    @Test
    public void queriesMapsAndReplacementsAnswerPerQuery() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        // Query a writes id 1 twice, and the second row replaces the first. Query b takes its data
        // as an object: #key puts each key in id, and raw gets the literal text fixed.
        bridge.updateOrInsert("{\"resultCallback\":1,\"queries\":{"
                + "\"a\":{\"table\":\"words\"," + CREATE + ",\"dbFields\":{\"id\":\"json.id\",\"word\":\"json.w\"},"
                + "\"data\":[{\"id\":\"1\",\"w\":\"apple\"},{\"id\":\"1\",\"w\":\"APPLE\"}]},"
                + "\"b\":{\"table\":\"words\",\"insertMap\":true,\"dbFields\":{\"id\":\"#key\",\"word\":\"json.w\",\"raw\":\"fixed\"},"
                + "\"data\":{\"7\":{\"w\":\"kiwi\"},\"8\":{\"w\":\"plum\"}}}}}");
        assertEquals("[0]", Answers.of(activity, 1).toString());
        bridge.selectSQL("{\"resultCallback\":2,\"queries\":{"
                + "\"all\":{\"sql\":\"SELECT id, word, raw FROM words ORDER BY id\",\"mapKeyField\":\"id\"},"
                + "\"bad\":{\"sql\":\"SELECT * FROM nothing\"}}}");
        // mapKeyField id turns the rows into an object keyed by id that holds the other columns;
        // raw is null for the row query a wrote. The bad query answers errorCode 1 on its own
        // while the whole call still answers 0.
        assertEquals("[{\"all\":{\"errorCode\":0,\"result\":{\"values\":{\"1\":[\"APPLE\",null],\"7\":[\"kiwi\",\"fixed\"],"
                + "\"8\":[\"plum\",\"fixed\"]}}},\"bad\":{\"errorCode\":1}},0]", Answers.of(activity, 2).toString());
    }

    @Test
    public void badRequestsAnswerErrorAndRollBack() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        bridge.updateOrInsert("{\"resultCallback\":1,\"table\":\"words\"," + CREATE + ",\"dbFields\":{\"id\":\"json.id\"},"
                + "\"data\":[{\"id\":\"1\"}]}");
        assertEquals("[0]", Answers.of(activity, 1).toString());
        // the second query misses its data, so the first one's row is rolled back with it
        bridge.updateOrInsert("{\"resultCallback\":2,\"queries\":{\"a\":{\"table\":\"words\",\"dbFields\":{\"id\":\"json.id\"},"
                + "\"data\":[{\"id\":\"2\"}]},\"b\":{\"table\":\"words\",\"dbFields\":{\"id\":\"json.id\"}}}}");
        assertEquals("[1]", Answers.of(activity, 2).toString());
        // A dbFields path to a missing field fails the write.
        bridge.updateOrInsert("{\"resultCallback\":3,\"table\":\"words\",\"dbFields\":{\"id\":\"json.nope\"},\"data\":[{\"id\":\"3\"}]}");
        assertEquals("[1]", Answers.of(activity, 3).toString());
        bridge.selectSQL("{\"resultCallback\":4,\"sql\":\"SELECT id FROM words\"}");
        // Only row 1 is left: the row 2 write was rolled back and row 3 failed.
        assertEquals("[{\"values\":[[\"1\"]]},0]", Answers.of(activity, 4).toString());
        // A misspelt sql key and invalid SQL both answer an empty object with error 1.
        bridge.selectSQL("{\"resultCallback\":5,\"sq\":\"SELECT id FROM words\"}");
        assertEquals("[{},1]", Answers.of(activity, 5).toString());
        bridge.selectSQL("{\"resultCallback\":6,\"sql\":\"SELEKT id FROM words\"}");
        assertEquals("[{},1]", Answers.of(activity, 6).toString());
    }

    @Test
    public void clearingTheCacheDropsEveryTableBesideAnAutoincrementOne() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        bridge.updateOrInsert("{\"resultCallback\":1,\"table\":\"words\",\"executeSQLs\":["
                + "\"CREATE TABLE counted (n INTEGER PRIMARY KEY AUTOINCREMENT)\",\"CREATE TABLE words (id TEXT PRIMARY KEY)\"],"
                + "\"dbFields\":{\"id\":\"json.id\"},\"data\":[{\"id\":\"1\"}]}");
        assertEquals("[0]", Answers.of(activity, 1).toString());
        bridge.clearCache("{\"resultCallback\":2}");
        // Lets the clear finish before the next query.
        AppRun.idle();
        bridge.selectSQL("{\"resultCallback\":3,\"sql\":\"SELECT id FROM words\"}");
        // words is gone after the clear, so selecting from it fails.
        assertEquals("[{},1]", Answers.of(activity, 3).toString());
    }
}
