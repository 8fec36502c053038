/*
 * Parses a JSON text that covers escapes, a number beyond int range, exponent notation, booleans,
 * null and nested arrays and objects. Printing and reparsing, compact or indented, must give an
 * equal object, and malformed text must throw JSONException.
 */
package de.brilaro.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JSONObjectTest {

    @Test
    public void parsesAndPrintsRoundTrip() {
        String text = "{\"name\":\"a \\\"q\\\" \\u00e4\\n\",\"n\":-12,\"big\":12345678901,\"f\":1.5e2,"
                + "\"ok\":true,\"none\":null,\"list\":[1,\"two\",{\"x\":[]},false]}";
        JSONObject o = new JSONObject(text);
        assertEquals("a \"q\" \u00e4\n", o.getString("name"));
        assertEquals(-12, o.getInt("n"));
        assertEquals(12345678901L, o.getLong("big"));
        assertEquals(150.0, o.getDouble("f"), 0.0);
        assertTrue(o.getBoolean("ok"));
        assertTrue(o.isNull("none"));
        JSONArray list = o.getJSONArray("list");
        assertEquals(4, list.length());
        assertEquals("two", list.getString(1));
        assertEquals(0, list.getJSONObject(2).getJSONArray("x").length());

        // Equality plus identical compact output after a round trip show that printing keeps both
        // the values and the key order. The form indented by 2 only has to reparse to an equal
        // object.
        JSONObject again = new JSONObject(o.toString());
        assertEquals(o, again);
        assertEquals(o.toString(), again.toString());
        assertEquals(o, new JSONObject(o.toString(2)));
    }

    @Test(expected = JSONException.class)
    public void rejectsMalformedText() {
        // The text has a trailing comma before the closing brace and extra characters after it;
        // the test only requires that parsing throws JSONException.
        new JSONObject("{\"a\":1,}x");
    }
}
