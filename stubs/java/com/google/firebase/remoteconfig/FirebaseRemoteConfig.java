// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig: XML defaults, and a JSON file as the server.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app = FirebaseApp.current();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private long lastFetch = -1;
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    /** One config per FirebaseApp: a new app (a new Robolectric test) starts with nothing fetched. */
    public static FirebaseRemoteConfig getInstance() {
        if (instance == null || instance.app != FirebaseApp.current()) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    public void setDefaults(int resourceId) {
        defaults.clear();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String key = null, value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG && "key".equals(parser.getName())) key = parser.nextText();
                else if (event == XmlResourceParser.START_TAG && "value".equals(parser.getName())) value = parser.nextText();
                else if (event == XmlResourceParser.END_TAG && "entry".equals(parser.getName()) && key != null) {
                    defaults.put(key, value == null ? "" : value);
                    key = value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad remote config defaults " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    /**
     * Answers from the last fetch while it is younger than the expiry, else reads the server's
     * parameters from the JSON object file named by the system property firebase.remoteconfig.file
     * (none when unset). Fails when the file cannot be read or parsed.
     */
    public Task<Void> fetch(final long cacheExpirationSeconds) {
        return FirebaseApp.later(() -> {
            long now = SystemClock.elapsedRealtime();
            if (lastFetch >= 0 && now - lastFetch < cacheExpirationSeconds * 1000) return null;
            Map<String, String> values = new HashMap<>();
            String file = System.getProperty("firebase.remoteconfig.file");
            if (file != null) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, json.getString(key));
                }
            }
            fetched = values;
            lastFetch = now;
            return null;
        });
    }

    /** Makes the fetched values the active ones; false when they already were. */
    public boolean activate() {
        boolean changed = !fetched.equals(active);
        active = fetched;
        return changed;
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }
}
