/*
 * Builds two static registries of Bdoc objects. docs comes from the "docs_index_v2" remote config
 * JSON, and aelfdocs holds one document per Office.ZONE in collection "AELF". The constructor also
 * detects an app version change. installInit then acts on that change by reseeding every indexed
 * document from its raw resource, and update() asks every indexed document to fetch newer data.
 * The constructor therefore has to run before installInit, update or any use of aelfdocs.
 */
package com.quaderio.breviaires.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaderio.breviaires.office.Office;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Bres {

    /**
     * Keyed by document name; a later index entry with the same document replaces the earlier one.
     */
    public  static HashMap<String, Bdoc>     docs       = new HashMap<>();
    /**
     * Built with version 0 and left out of update() and installInit, so these files are only
     * filled by direct calls on each Bdoc.
     */
    public  static HashMap<String, Bdoc>     aelfdocs;

    /**
     * Set by computeAppVersionChange and cleared by installInit, so the reseed runs once per
     * detected change.
     */
    private static boolean                   appVersionChange = false;
    private final String  VIR_DOCS_KEY = "vir";
    private static boolean                   virdocsChange    = false;
    private static String                    VIR_DOCS         = "V 0.0.0";

    private FirebaseRemoteConfig mRemoteConfig;

    public Bres(Context context) {
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        computeDocsIndex(context);

        aelfdocs = new HashMap<>();
        for (Office.ZONE zone:Office.ZONE.values()) {
            aelfdocs.put(zone.getKey(), new Bdoc(context, 0, "AELF", zone.getKey()));
        }

        computeAppVersionChange(context);
    }

    public static void update() {
        for (Bdoc doc:docs.values()) {
            doc.update();
        }
    }
    public static void installInit(Context context) {
        if (!appVersionChange) {
            return;
        }

        for (Bdoc doc:docs.values()) {
            doc.bdFromRawToSharedPreferences();
        }

        appVersionChange=false;

        // Databases are only touched after a version change, and then only "breviaires.db" is
        // deleted.
        if (context.databaseList().length>0) {
            context.deleteDatabase("breviaires.db");
        }
    }

    private void   computeDocsIndex        (Context context) {
        // Each entry maps a key to {version, collection, document, ref?}. For example,
        // {"a":{"version":2,"collection":"c","document":"a"}} becomes docs["a"] = Bdoc(version 2,
        // "c", "a").
        String index = mRemoteConfig.getString("docs_index_v2");

        JSONObject jo;
        try {
            jo = new JSONObject(index);
            Iterator<String> iter = jo.keys();
            while(iter.hasNext()) {
                String    key = iter.next();
                JSONObject obj = jo.getJSONObject(key);
                int        vir = obj.getInt("version");
                String collection= obj.getString("collection");
                String document  = obj.getString("document");

                if (obj.has("ref")) {
                    docs.put(document, new Bdoc(context, vir, collection, document, obj.getString("ref")));
                } else {
                    docs.put(document, new Bdoc(context,vir,collection,document));
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    private void   computeAppVersionChange (Context context) {
        SharedPreferences datas;
        datas = context.getSharedPreferences("JBSG_VERSION",Context.MODE_PRIVATE);

        String currentVersion = "";
        try {
            // Gives "V <versionName>.<versionCode>", e.g. name 2.1 and code 40 give "V 2.1.40".
            currentVersion = "V "+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            currentVersion += "."+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The default "V" differs from both a built version string and the "" left by a failed
        // lookup, so a first run also counts as a change.
        if (!currentVersion.equalsIgnoreCase(datas.getString("version","V"))) {
            appVersionChange = true;
            datas.edit().putString("version",currentVersion).apply();
        }
    }

    public     static void     upload         () {
    }
}
