/*
 * Builds the list of background images a user can pick for one of two screen areas, and stores the
 * user's own images. getHibItems always puts the "Aucun" entry first and the entries from a
 * Firebase Remote Config JSON array next. On KitKat and later it then adds the local entries and
 * an add-image tile. Local entries are a JSON array string under "localItems" in a
 * SharedPreferences file named by the TYPE. addLocalItem appends to that array, deleteLocalItem
 * rewrites it and getLocalItems reads it back. getItemByName rebuilds the whole list on each call.
 */
package com.quaderio.breviaires.PrefListItem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefListItemPopulator
{
    /**
     * Picks the preferences file, the remote config key and the fallback index that every method
     * uses.
     */
    public final TYPE type;


    public PrefListItemPopulator(TYPE t)
    {
        type = t;
    }

    public PlItem getItemByName(Context context, String name)
    {
        ArrayList<PlItem> hibitems = getHibItems(context);

        // A null name, or a name that matches no entry, gives the entry at default_index. Index 0
        // is "Aucun", so OFFICE_BACKGROUND falls back to it, while HEADER_BACKGROUND takes the
        // entry right after it.
        if (name == null)
            return hibitems.get(type.default_index);

        for (PlItem it : hibitems)
        {
            // Only the name is compared. If two entries share a name, the first in list order
            // wins, so a remote entry hides a local one with the same name.
            if (it.name.contentEquals(name))
                return it;
        }
        return hibitems.get(type.default_index); //default
    }


    /**
     * JSONArray.remove exists only from API 19, hence the KitKat requirement.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void deleteLocalItem(Context context, PlItem item)
    {
        SharedPreferences prefs = BreviaireActivity.mContext.getSharedPreferences(type.director, Context.MODE_PRIVATE);
        String json = prefs.getString("localItems", "[]");

        JSONArray jsonArray = null;
        try
        {
            jsonArray = new JSONArray(json);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // If the stored string does not parse, the list counts as empty and the final write stores
        // "[]".
        if (jsonArray == null)
            jsonArray = new JSONArray();

        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject obj = jsonArray.getJSONObject(i);

                // An entry goes only when both name and description match, and every matching
                // entry goes, not just the first.
                if (! item.name.contentEquals(obj.getString("name"))) continue;
                if (! item.description.contentEquals(obj.getString("description"))) continue;

                // The next entry moves into slot i, so i steps back to check it too.
                jsonArray.remove(i--);

                // obj still holds the removed entry, so its imageName can be read after the
                // removal.
                File file = new File(context.getApplicationContext().getFilesDir(), obj.getString("imageName"));
                // Tell system to delete the file
                file.delete();
            }
        }
        catch (JSONException e)
        {
            // A JSONException stops the scan, but the removals made before it are still written
            // back below.
            e.printStackTrace();
        }

        prefs.edit().putString("localItems", jsonArray.toString()).apply();
    }

    /**
     * No duplicate check, so adding the same item twice stores two entries, and deleteLocalItem
     * would later remove both.
     */
    public void addLocalItem(PlItem.PlItemLocal item)
    {
        SharedPreferences prefs = BreviaireActivity.mContext.getSharedPreferences(type.director, Context.MODE_PRIVATE);
        String json = prefs.getString("localItems", "[]");

        JSONArray jsonArray = null;
        try
        {
            jsonArray = new JSONArray(json);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (jsonArray == null)
            jsonArray = new JSONArray();


        try
        {
            JSONObject obj = new JSONObject();
            // getLocalItems and deleteLocalItem read back these same three keys.
            obj.put("name", item.name);
            obj.put("description", item.description);
            obj.put("imageName", item.imageName);

            jsonArray.put(obj);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        prefs.edit().putString("localItems", jsonArray.toString()).apply();
    }

    public ArrayList<PlItem> getLocalItems(Context context)
    {
        ArrayList<PlItem> hibitems = new ArrayList<>();

        SharedPreferences prefs = context.getSharedPreferences(type.director, Context.MODE_PRIVATE);
        String json = prefs.getString("localItems", "[]");


        try
        {
            // An entry missing any of the three keys is skipped by itself. An element that is not
            // an object ends the loop through the outer catch, and the entries read before it are
            // kept.
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);
                try
                {
                    PlItem.PlItemLocal item = new PlItem.PlItemLocal(obj.getString("name"),
                            obj.getString("description"),
                            obj.getString("imageName"));

                    hibitems.add(item);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        return hibitems;
    }

    public ArrayList<PlItem> getHibItems(Context context)
    {
        ArrayList<PlItem> hibitems = new ArrayList<>();


        {
            hibitems.add(new PlItem("Aucun", "le fond prendra la couleur par défaut"));
        }



        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        String cloudItemsJson = mFirebaseRemoteConfig.getString(type.remoteConfigName);

        try
        {
            // Each remote entry needs all five keys, and an entry missing one is skipped. A value
            // that is not a JSON array adds no remote entries.
            JSONArray array = new JSONArray(cloudItemsJson);

            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    JSONObject obj = array.getJSONObject(i);
                    PlItem.PlItemFireStorage item = new PlItem.PlItemFireStorage(obj.getString("name"),
                            obj.getString("description"),
                            obj.getString("indice"),
                            obj.getString("iconPath"),
                            obj.getString("imagePath"));

                    hibitems.add(item);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        {
            // Below KitKat there are no local entries and no add-image tile, which fits
            // deleteLocalItem's API requirement.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                hibitems.addAll(getLocalItems(context));
                hibitems.add(new PlItem.PlItemAddImage("", "", R.drawable.image_plus));
            }
        }
        return hibitems;
    }



    public enum TYPE
    {
        HEADER_BACKGROUND   (1, 42, "headerBackground", "header_background"),
        OFFICE_BACKGROUND   (0, 40, "officeBackground", "office_background");


        public final int default_index;
        public final int code;

        public final String remoteConfigName;
        public final String director;

        /**
         * The arguments come in a different order from the fields: index, code, preferences file
         * name, then remote config key.
         */
        TYPE(int default_index, int code, String director, String remoteConfigName)
        {
            this.code = code;

            this.default_index = default_index;

            this.director = director;
            this.remoteConfigName = remoteConfigName;

        }
    }
}
