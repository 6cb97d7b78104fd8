/*
 * Checks that the SQLite, Gson and org.json wrappers return exactly what the wrapped call returns
 * and rethrow its errors unchanged. Each operation is also recorded, so leaving the app uploads
 * code_perf_data with SQLITE, GSON toJson and fromJson, and JSON new entries. A helper Reader
 * hands over JSON text and then fails, forcing Gson's I/O error path.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.mivaro.statistics.tools.GsonInstrumentation;
import com.mivaro.statistics.tools.JSONInstrumentation;
import com.mivaro.statistics.tools.SQLiteInstrumentation;

import java.io.IOException;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SQLite, Gson and org.json hooks pass results through and feed the code-perf upload. */
@RunWith(RobolectricTestRunner.class)
public class CodePerfTest {

    @Test
    public void hooksPassThroughAndAreUploaded() throws Exception {
        Application app = Env.session();
        SQLiteDatabase db = SQLiteDatabase.create(null);
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE goods (name TEXT)");
        ContentValues values = new ContentValues();
        values.put("name", "shoe");
        // The first row in a fresh table gets row id 1, and the delete then reports 1 row removed.
        assertEquals(1, SQLiteInstrumentation.insert(db, "goods", null, values));
        assertEquals(1, SQLiteInstrumentation.delete(db, "goods", "name=?", new String[] {"shoe"}));
        try {
            SQLiteInstrumentation.execSQL(db, "SELECT FROM nowhere");
            fail("the SQL error reaches the caller");
        } catch (SQLException expected) {
            // passed through unchanged
        }

        Gson gson = new Gson();
        // Gson reads numbers into an Object as Double, so 1 comes back as 1.0; stripping ".0" lets
        // the text compare equal.
        assertEquals("{\"a\":1}", GsonInstrumentation.toJson(gson, gson.fromJson("{\"a\":1}", Object.class)).replace(".0", ""));
        assertEquals(2, GsonInstrumentation.fromJson(gson, "[1,2]", int[].class).length);
        // After parsing "{}", Gson reads on past the trailing spaces to check the document has
        // ended, which hits the failing read and surfaces as JsonIOException. Both the Class and
        // Type overloads are covered.
        assertThrows(JsonIOException.class, () -> GsonInstrumentation.fromJson(gson, failsAfter("{}   "), Object.class));
        assertThrows(JsonIOException.class, () -> GsonInstrumentation.fromJson(gson, failsAfter("{}   "), (java.lang.reflect.Type) Object.class));
        JSONObject obj = JSONInstrumentation.newJSONObject("{\"b\":2}");
        assertEquals(2, obj.getInt("b"));
        JSONArray arr = JSONInstrumentation.newJSONArray("[3]");
        assertEquals("[3]", JSONInstrumentation.toJSONString(arr));

        // Leaving the app is what triggers the upload; the awaited codePerf request must carry a
        // code_perf_data containing "SQLITE|".
        String perf = Env.nextWith("/ct/codePerf", "code_perf_data", "SQLITE|", () -> Env.leave(app)).fields.get("code_perf_data");
        assertTrue(perf, perf.contains("SQLITE|SQLiteDatabase|") && perf.contains("JSON|GSON|toJson|")
                && perf.contains("JSON|GSON|fromJson|") && perf.contains("JSON|JSON|new|"));
    }

    /** Gives the JSON text, then fails the next read, as a broken stream does. */
    private static Reader failsAfter(String json) {
        return new Reader() {
            // The first read hands over all of the text, and any later read throws.
            private boolean given;

            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                if (given) {
                    throw new IOException("stream broken");
                }
                given = true;
                json.getChars(0, json.length(), buffer, offset);
                return json.length();
            }

            @Override
            public void close() {
            }
        };
    }
}
