// Part of the stand-in server (see StubServer): its data, kept in memory as tables of JSON rows
// and seeded from seed.json. A string value "@today" or "@today-N" in the seed becomes the date
// N days before the server's start, as "dd-MM-yyyy". Uploaded files are kept here as well.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Store {
    public static final SimpleDateFormat DATE = new SimpleDateFormat("dd-MM-yyyy");
    private final JSONObject tables;
    /** Uploaded files by their path below filesupload/, e.g. "foto_profile/123.png". */
    public final Map<String, byte[]> files = new HashMap<>();

    public Store() throws IOException, JSONException {
        tables = new JSONObject(new String(read("seed.json"), StandardCharsets.UTF_8));
        Iterator<String> names = tables.keys();
        while (names.hasNext()) {
            JSONArray rows = tables.getJSONArray(names.next());
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = row.optString(key);
                    if (value.startsWith("@today")) {
                        Calendar day = Calendar.getInstance();
                        day.add(Calendar.DATE, value.length() > 6 ? Integer.parseInt(value.substring(6)) : 0);
                        row.put(key, DATE.format(day.getTime()));
                    }
                }
            }
        }
    }

    /** A file that ships beside this class (seed.json, seeded pictures), or null. */
    static byte[] read(String name) throws IOException {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The rows of a table, live: changing one changes the data. */
    public List<JSONObject> rows(String table) {
        JSONArray array = table(table);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.optJSONObject(i));
        }
        return rows;
    }

    /** The rows whose field equals value. */
    public List<JSONObject> where(String table, String field, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(table)) {
            if (value != null && value.equals(row.optString(field, null))) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first row whose field equals value, or null. */
    public JSONObject find(String table, String field, String value) {
        List<JSONObject> found = where(table, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds row with the next free number as its idField, and returns it. */
    public JSONObject insert(String table, String idField, JSONObject row) throws JSONException {
        int next = 1;
        for (JSONObject other : rows(table)) {
            next = Math.max(next, other.optInt(idField) + 1);
        }
        row.put(idField, String.valueOf(next));
        table(table).put(row);
        return row;
    }

    public void delete(String table, JSONObject row) {
        JSONArray array = table(table);
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) == row) {
                array.remove(i);
                return;
            }
        }
    }

    private JSONArray table(String name) {
        JSONArray array = tables.optJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            try {
                tables.put(name, array);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array;
    }
}
