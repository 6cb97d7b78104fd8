/*
 * Exercises LocalDataStore on the SDK's content provider. For the key-value table it covers
 * overwrite, append, bulk insert, a direct provider update, remove and boolean flags. For the
 * remain_data table it shows that at most fifty rows are kept per data type, with the oldest
 * dropped first.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.mivaro.statistics.database.DbContract;
import com.mivaro.statistics.tools.LocalDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's tables as LocalDataStore uses them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void keyValueTable() throws Exception {
        Env.start();
        LocalDataStore store = Env.store();
        store.overwriteValue("k", "one");
        store.overwriteValue("k", "two");
        store.appendValue("k", "three");
        // overwriteValue replaced one with two, and appendValue joined three with #@#.
        assertEquals("two#@#three", store.getValue("k"));
        ContentValues values = new ContentValues();
        values.put("a", "1");
        values.put("b", "2");
        store.bulkInsertValues(values);
        assertEquals("2", store.queryValue("b", "-"));
        ContentValues update = new ContentValues();
        update.put("value", "22");
        // An update made straight through the ContentResolver, with the store bypassed, is seen by
        // the next getValue.
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver()
                .update(DbContract.KeyValueTable.CONTENT_URI, update, "key=?", new String[] {"b"}));
        assertEquals("22", store.getValue("b"));
        store.removeValue("k");
        // queryValue returns its default once the key is gone.
        assertEquals("-", store.queryValue("k", "-"));
        // An unset flag reads true, and resetBoolean turns it false.
        assertTrue(store.getBooleanValue("flag"));
        store.resetBoolean("flag");
        assertFalse(store.getBooleanValue("flag"));
    }

    @Test
    public void remainDataTableKeepsFiftyRowsAType() throws Exception {
        Env.start();
        LocalDataStore store = Env.store();
        // The first row's id is kept to show later that it was evicted.
        long first = store.insertCapped("sendQueueX", "row-0");
        for (int i = 1; i <= 50; i++) {
            store.insertCapped("sendQueueX", "row-" + i);
        }
        // Another type's row doesn't count toward sendQueueX's cap.
        store.insertCapped("sendQueueY", "other");
        Cursor rows = store.queryByDataType("sendQueueX");
        // 51 inserts of one type leave 50. row-0 went, so the first row is now row-1.
        assertEquals(50, rows.getCount());
        rows.moveToFirst();
        assertEquals("row-1", rows.getString(rows.getColumnIndex("value")));
        rows.close();
        // Deleting the evicted row's id affects 0 rows.
        assertEquals(0, store.deleteById(first));
        assertTrue(store.hasData("sendQueueY"));
        Cursor y = store.queryByDataType("sendQueueY");
        y.moveToFirst();
        assertEquals(1, store.deleteById(y.getLong(y.getColumnIndex("_id"))));
        y.close();
        assertFalse(store.hasData("sendQueueY"));
    }
}
