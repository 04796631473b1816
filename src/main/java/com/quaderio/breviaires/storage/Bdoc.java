package com.quaderio.breviaires.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.quaderio.breviaires.storage.json.Bjson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Bdoc {

                        /**
                         * Backing store shared by the accessors below and by the seeding and
                         * fetching steps.
                         */
                        public SharedPreferences datas;
                        Context context;

                                    public String   TAG = "FIRESTORE_READ_WRITE";
                                                    /**
                                                     * Version required of the stored data; update()
                                                     * fetches while the stored "version" is lower than
                                                     * this.
                                                     */
                                                    private int        version;
                                              /**
                                               * Optional extra value from the docs index; it is
                                               * only handed back by getRef.
                                               */
                                              private String   ref = null;
                                              private String   collection;
                                              private String   document;

            public                                  Bdoc            (Context context, int version, String collection, String document) {
                this.context = context;
                this.version = version;
                this.collection = collection;
                this.document       = document;
                // Two objects with the same collection and document share one preferences file.
                this.datas = context.getSharedPreferences("JBSG_"+collection+"_"+document,Context.MODE_PRIVATE);
            }
            public                                  Bdoc            (Context context, int version, String collection, String document, String ref) {
                this.context = context;
                this.version = version;
                this.collection = collection;
                this.document = document;
                this.ref = ref;
                this.datas = context.getSharedPreferences("JBSG_"+collection+"_"+document,Context.MODE_PRIVATE);
            }

            public Set<String>                      getKeys         () {
                return datas.getAll().keySet();
            }
            /**
             * apply() queues the write asynchronously; an OutOfMemoryError while queuing it drops
             * the write silently.
             */
            public void                             set             (String k, String v) {
                try {
                    datas.edit().putString(k, v).apply();
                } catch (OutOfMemoryError e) {/**/}
            }
            public String                           get             (String k, String defaultV) {
                return datas.getString(k, defaultV);
            }
            public boolean                          contains        (String k) {
                return datas.contains(k);
            }
            public void                             remove          (String k) {
                datas.edit().remove(k).apply();
            }

    @SuppressLint ("ApplySharedPref")
    public void                             bdFromRawToSharedPreferences    ()  {
        // An existing "version" key, which only update() writes, means the file holds fetched data,
        // so the raw resource is not read again.
        if (!datas.contains("version")) {
            // The raw resource is looked up by the document name; getIdentifier gives 0 when no
            // such resource exists, and that id is passed to Bjson unchanged.
            Bjson json = new Bjson(context, context.getResources().getIdentifier(document, "raw", context.getPackageName()));

            SharedPreferences.Editor prefsEditor = this.datas.edit();
            // Clearing first means keys that are absent from the resource do not survive a reseed.
            prefsEditor.clear();

            if (json.isOBJECT()) {
                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        prefsEditor.putString(key, json.getJsonObject().opt(key).toString());
                    }
                }
            } else if (json.isARRAY()) {
                for (int i = 0; i < json.length(); i++) {
                    // Array items are stored under their index, e.g. a two-item array gives the
                    // keys "0" and "1".
                    prefsEditor.putString(String.valueOf(i), json.getJsonArray().opt(i).toString());
                }
            } else {
                prefsEditor.putString("all", json.getJsonString());
            }

            // commit() writes synchronously, so the data is on disk before the caller continues.
            prefsEditor.commit();
        }
    }
    public void                             update          () {
        // The value is -1 when no fetch has stored a version yet. For example, with version 3, a
        // stored 3 returns at once, while a stored -1 or 2 starts a fetch.
        int vir = datas.getInt("version", -1);
        boolean local = vir >= version;
        if (local) {
            return;
        }

        final DocumentReference documentRef = FirebaseFirestore.getInstance().collection(collection).document(document);
        // If the task from this first get() is already complete, the method returns without adding
        // a listener. Otherwise a second get() is issued and that one is listened to.
        if (documentRef.get().isComplete()) {
            return;
        }

        documentRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void     onComplete      (@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists()) {
                        Map<String, Object> docMap = document.getData();
                        if (docMap != null && !docMap.isEmpty()) {
                            SharedPreferences.Editor prefsEditor = datas.edit();
                            // Clearing drops the seeded raw data, so the file then holds exactly
                            // the fetched fields plus "version".
                            prefsEditor.clear();
                            for (String key:docMap.keySet()) {
                                // Field values are cast to String, so a field of another type
                                // throws ClassCastException inside this callback.
                                prefsEditor.putString(key,(String)docMap.get(key));
                            }
                            // Written in the same batch as the fields, so the stored version comes
                            // with the data it marks.
                            prefsEditor.putInt("version",version);
                            // A missing or empty document leaves the local file and its version
                            // untouched, so the next update() asks again.
                            prefsEditor.apply();
                        }
                        Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                    } else {
                        Log.d(TAG, "No such document");
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                }
            }
        });
    }

    public String                           getRef          () {
        return ref;
    }

    public void             upload                  () {
        final DocumentReference documentRef = FirebaseFirestore.getInstance().collection(collection).document(document);
        // Reads the same raw resource as bdFromRawToSharedPreferences and maps it the same way,
        // but into a map for Firestore.
        Bjson json = new Bjson(context, context.getResources().getIdentifier(document, "raw", context.getPackageName()));
        Map<String, String> docMap = new HashMap<>();

        if (json.isOBJECT()) {
             Iterator<String> it = json.keys();
             String           key;

             if (it != null) {
                 while (it.hasNext()) {
                     key = it.next();
                     docMap.put(key, json.getJsonObject().opt(key).toString());
                 }
             }
        } else if (json.isARRAY()) {
            for (int i = 0; i < json.length(); i++)  {
                docMap.put(String.valueOf(i), json.getJsonArray().opt(i).toString());
            }
        } else {
            docMap.put("all", json.getJsonString());
        }
        // An empty mapping writes nothing; set() replaces the whole remote document with this map.
        if (!docMap.isEmpty()) {
            documentRef.set(docMap);
        }
    }
}
