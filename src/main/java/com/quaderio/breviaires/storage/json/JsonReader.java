/*
 * Reads one raw Android resource into memory as UTF-8 text and offers it as a JSONObject, a
 * JSONArray or the plain string. The get methods throw when the text does not parse, while the opt
 * methods return null instead.
 */
package com.quaderio.breviaires.storage.json;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader {
    private static final String LOGTAG = "JBSG-" + JsonReader.class.getSimpleName();
    private String jsonString;

    public JsonReader(@NonNull Resources resources, int resId) {
        try {
            InputStream inputStream = resources.openRawResource(resId);
            Writer writer = new StringWriter();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                // Lines are joined without separators, so line breaks are dropped; that does not
                // matter for JSON outside string literals. A read failure keeps whatever was read
                // before it.
                String line = reader.readLine();
                while (line != null) {
                    writer.write(line);
                    line = reader.readLine();
                }
            } catch (Exception e) {
                Log.e(LOGTAG, "Unhandled exception while using JsonReader", e);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(LOGTAG, "Unhandled exception while using JsonReader", e);
                }
            }
            jsonString = writer.toString();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            Log.e(LOGTAG, "resource File not found in raw: openRawResource failed", e);
        }
    }

    @Nullable
    public JSONObject getObject() throws JSONException {
        return new JSONObject(jsonString);
    }

    @Nullable
    public JSONObject optObject() {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException | NullPointerException exeption) {
            return null;
        }
    }

    @Nullable
    public JSONArray getArray() throws JSONException {
        return new JSONArray(jsonString);
    }

    @Nullable
    public JSONArray optArray() {
        try {
            return new JSONArray(jsonString);
        } catch (JSONException | NullPointerException exeption) {
            return null;
        }
    }

    public String getString() {
        return jsonString;
    }

    /**
     * Same value as getString; no parsing is involved.
     */
    public String optString() {
        return jsonString;
    }
}
