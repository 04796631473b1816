/*
 * Wraps one JSON value from the breviary's raw resource files and resolves it into display text.
 * The value can be an object, an array or a plain string. Lookups by key or index follow
 * "#"-prefixed link strings into other raw files through optLink. They also pass objects through
 * checkConditionsTag, which picks one child according to the liturgical season, degree, week or
 * calendar date. The Ordo used for those choices sits in a static field shared by every instance,
 * so it must be set by parse with a non-null Ordo or by getOfficeAlltexts before any conditional
 * object is resolved. String lookups turn arrays into an HTML choice block and resolve nested
 * values recursively.
 */
package com.quaderio.breviaires.storage.json;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.office.HtmlFormat;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.office.Ordo;
import com.quaderio.breviaires.utils.GenerateRandom;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bjson {
    private static final String LOGTAG = "JBSG-" + Bjson.class.getSimpleName();
    /**
     * Holds the raw text for instances built from text or a resource, and the value of STRING
     * instances; OBJECT and ARRAY instances built by the private constructor leave it null.
     */
    private String jsonString;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    public JSONType jsonType;
    private static Ordo ordo;

    public enum JSONType {
        OBJECT,
        ARRAY,
        STRING
    }

    /**
     * Builds a child of a known type by re-parsing object.toString(), so object may be an org.json
     * value or another Bjson. Any exception, such as a null object or a non-String given for
     * STRING, is only logged: the matching field stays null while jsonType keeps the requested
     * type.
     */
    private Bjson(JSONType type, Object object) {
        jsonType = type;
        try {
            switch (jsonType) {
                case ARRAY:
                    jsonArray = new JSONArray(object.toString());
                    break;
                case OBJECT:
                    jsonObject = new JSONObject(object.toString());
                    break;
                case STRING:
                default:
                    jsonString = (String) object;
                    // Reassigned because the default branch can be reached with a type other than
                    // STRING.
                    jsonType = JSONType.STRING;
                    break;
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "Bjson(JSONType type, Object object) ERROR, exception while using JSONBRevReader", ex);
        }
    }

    public static Bjson parse(@NonNull String content) {
        return parse(null, content);
    }

    /**
     * A non-null ordo_ replaces the shared static Ordo, while a null one keeps whatever an earlier
     * call stored.
     */
    public static Bjson parse(@Nullable Ordo ordo_, @NonNull String content) {
        Bjson bjson;
        if (ordo_ != null) {
            ordo = ordo_;
        }
        // Content starting with "#" is treated as a link chain rather than JSON text, and its
        // result skips the condition-tag check applied to the other branch.
        if (content.startsWith("#")) {
            bjson = optLink(content);
        } else {
            bjson = checkConditionsTag(new Bjson(content));
        }
        return bjson;
    }

    /**
     * Tries an object first, then an array, and otherwise falls back to STRING, keeping the text
     * in every case. For example, "{}" gives OBJECT, "[1]" gives ARRAY and "Gloria" gives STRING.
     */
    public Bjson(String jsonText) {
        jsonString = jsonText;
        try {
            jsonObject = new JSONObject(jsonString);
            jsonType = JSONType.OBJECT;
        } catch (JSONException ignored) {
        }
        if (jsonObject == null) {
            try {
                jsonArray = new JSONArray(jsonString);
                jsonType = JSONType.ARRAY;
            } catch (JSONException ignored) {
            }
            if (jsonArray == null) {
                jsonType = JSONType.STRING;
            }
        }
    }

    /**
     * Loads the raw resource through JsonReader, where an object takes precedence over an array. A
     * missing resource leaves all three values null and the type STRING.
     */
    public Bjson(@NonNull Context context, int rawId) {
        JsonReader jr = new JsonReader(context.getResources(), rawId);
        jsonString = jr.optString();
        jsonObject = jr.optObject();
        jsonArray = jr.optArray();
        if (jsonObject != null) {
            jsonType = JSONType.OBJECT;
        } else if (jsonArray != null) {
            jsonType = JSONType.ARRAY;
        } else {
            jsonType = JSONType.STRING;
        }
    }

    public String getJsonString() {
        return jsonString;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    /**
     * Returns null unless this is an array, and otherwise edits the array in place before
     * returning its text.
     */
    public String getOfficeAlltexts(Office office) {
        ordo = office.getOrdo();

        if (!isARRAY()) {
            return null;
        }

        JSONObject jobjInformations = null;
        // Once an element holding "informations" is found, that same object, stamped with the
        // office date and season name, is also put into every later element. For [A,
        // {informations}, C], A is untouched while the second element and C both carry it.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jobj = jsonArray.optJSONObject(i);
            try {
                if (jobj.has("informations")) {
                    jobjInformations = jobj.optJSONObject("informations");
                    jobjInformations.putOpt("date", office.getDate());
                    jobjInformations.putOpt("temps_liturgique", ordo.getTemps_liturgique().getName());
                }
                if (jobjInformations != null) {
                    jobj.putOpt("informations", jobjInformations);
                }
                jsonArray.put(i, jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    public boolean has(String key) {
        if (isOBJECT() && (jsonObject != null)) {
            return jsonObject.has(key);
        }
        return false;
    }

    @Override
    public String toString() {
        // The default branch is unreachable for the three enum values, but keeps the compiler
        // satisfied.
        switch (jsonType) {
            case OBJECT:
                return jsonObject.toString();
            case ARRAY:
                return jsonArray.toString();
            case STRING:
                return jsonString;
            default:
                break;
        }
        return null;
    }

    public Iterator<String> keys() {
        switch (jsonType) {
            case OBJECT:
                return jsonObject.keys();
            case ARRAY:
            case STRING:
            default:
                break;
        }
        return null;
    }

    /**
     * Each slot is resolved through opt(int), so links and condition tags are followed and a slot
     * can be null; non-arrays give null.
     */
    public Bjson[] allArrays() {
        switch (jsonType) {
            case ARRAY:
                Bjson[] value = new Bjson[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    value[i] = opt(i);
                }
                return value;
            default:
                break;
        }
        return null;
    }

    public boolean isOBJECT() {
        return (jsonType == JSONType.OBJECT);
    }

    public boolean isARRAY() {
        return (jsonType == JSONType.ARRAY);
    }

    public boolean isSTRING() {
        return (jsonType == JSONType.STRING);
    }

    public int length() {
        return isARRAY() ? jsonArray.length() : 0;
    }

    /**
     * Returns null unless this is an object. It wraps the resolved child in a fresh instance of
     * the requested type, so an OBJECT or ARRAY request on a missing or mismatched child yields an
     * instance whose value stayed null.
     */
    public Bjson opt(JSONType type, String name) {
        Bjson obj = null;

        if (jsonType != JSONType.OBJECT) {
            return null;
        }
        switch (type) {
            case OBJECT:
                obj = new Bjson(JSONType.OBJECT, optObject(name));
                break;
            case ARRAY:
                obj = new Bjson(JSONType.ARRAY, optArray(name));
                break;
            case STRING:
                obj = new Bjson(JSONType.STRING, optString(name));
                break;
        }

        return obj;
    }

    /**
     * Tries an object child, then an array child, then a string, and each step resolves links and
     * condition tags. For an absent key, the first two give null and optString gives an empty
     * string, so the caller gets a STRING instance rather than null.
     */
    public Bjson opt(String name) {
        if (!isOBJECT()) {
            return null;
        }
        Bjson returnElm;
        returnElm = optObject(name);
        if (returnElm != null) {
            return returnElm;
        } else {
            returnElm = optArray(name);
            if (returnElm != null) {
                return returnElm;
            } else {
                String returnString = optString(name);
                if (returnString != null) {
                    return new Bjson(JSONType.STRING, returnString);
                }
                return null;
            }
        }
    }

    /**
     * Index counterpart of opt(String), with the same object, array, then string order of
     * attempts.
     */
    public Bjson opt(int index) {
        if (!isARRAY()) {
            return null;
        }
        Bjson returnElm;
        returnElm = optObject(index);
        if (returnElm != null) {
            return returnElm;
        } else {
            returnElm = optArray(index);
            if (returnElm != null) {
                return returnElm;
            } else {
                String returnString = optString(index);
                if (returnString != null) {
                    return new Bjson(JSONType.STRING, returnString);
                }
                return null;
            }
        }
    }

    /**
     * With a "langues" entry such as "la;fr" and langageRef "texte", it emits one div for "texte"
     * shown by default and one for "texte_fr" hidden. All divs share a random class, so a
     * switchDisplay call on the link toggles the whole group.
     */
    public String optStringLangages(String langageRef) {
        if (!isOBJECT()) {
            return null;
        }
        StringBuilder s_langue = new StringBuilder();
        if (this.has("langues")) {
            String divID = GenerateRandom.randomString(10);
            String langages = this.optString("langues");
            String[] langagesArray = langages.split(";");
            // value[0] is always filled, so this relies on split returning at least one element.
            String[] value = new String[langagesArray.length];
            value[0] = "<br><span class=\"verse_number\"><a href=\"javascript: switchDisplay('" + divID + "');\">" + langagesArray[0] + "</a></span>" + this.optString(langageRef);
            s_langue = new StringBuilder("<div class=\"" + divID + "\" style=\"display: block;\">" + value[0] + "</div>");
            for (int j = 1; j < langagesArray.length; j++) {
                value[j] = "<br><span class=\"verse_number\"><a href=\"javascript: switchDisplay('" + divID + "');\">" + langagesArray[j] + "</a></span>" + this.optString(langageRef + "_" + langagesArray[j]);
                s_langue.append("<div class=\"")
                        .append(divID)
                        .append("\" style=\"display: none;\">")
                        .append(value[j])
                        .append("</div>");
            }
        } else if (this.has(langageRef)) {
            // With no "langues" entry, the plain text under langageRef is used; with neither key,
            // the empty builder yields an empty string.
            s_langue = new StringBuilder(this.optString(langageRef));
        }
        return s_langue.toString();
    }

    /**
     * Absent keys and non-objects give an empty string instead of null.
     */
    public String optString(String name) {
        if (!isOBJECT()) {
            return "";
        }
        if (!jsonObject.has(name)) {
            return "";
        }
        // The raw value is re-parsed from its text so that nested objects, arrays and "#" links go
        // through the same resolution as top-level content.
        return new Bjson(jsonObject.opt(name).toString()).optString();
    }

    public String optString(int index) {
        if (!isARRAY()) {
            return "";
        }
        // An out-of-range index gives an empty string; a negative index is not checked here.
        if (jsonArray.length() <= index) {
            return "";
        }
        return new Bjson(jsonArray.opt(index).toString()).optString();
    }

    /**
     * Resolves this instance to text. An object is first reduced by its condition tag. An array
     * becomes an HTML choice among its resolved elements, and a string is used as is. An object
     * without a tag, or a null result, leaves the text empty.
     */
    private String optString() {
        Bjson newBObject = this;
        if (isOBJECT()) {
            newBObject = checkConditionsTag(this);
        }
        String value = "";
        if (newBObject != null && newBObject.isARRAY()) {
            String[] _htmlChoices = new String[newBObject.length()];
            for (int j = 0; j < newBObject.length(); j++) {
                _htmlChoices[j] = newBObject.optString(j);
            }
            value = HtmlFormat.gethtmlChoice(GenerateRandom.randomString(5), _htmlChoices);
        } else if (newBObject != null && newBObject.isSTRING()) {
            value = newBObject.getJsonString();
        }
        // The "#" check runs on the final text, so an array or condition branch can itself produce
        // a link. A link that cannot be followed is logged and becomes empty text.
        if ((value != null) && (value.startsWith("#"))) {
            Bjson jsonValue = optLink(value);
            if (jsonValue != null) {
                value = jsonValue.getJsonString();
            } else {
                Log.e(LOGTAG, "JSONFILE LINK FAILED:" + value);
                value = "";
            }
        }
        return value;
    }

    /**
     * Returns the object child, or follows the child string when it starts with "#". Either result
     * then goes through the condition-tag check, which may swap it for one of its branches or
     * null.
     */
    private Bjson optObject(String name) {
        if (!isOBJECT()) {
            return null;
        }
        Bjson value = null;
        JSONObject valueJSONObject = jsonObject.optJSONObject(name);
        if (valueJSONObject != null) {
            value = new Bjson(JSONType.OBJECT, valueJSONObject);
        } else {
            String valueJSONString;
            valueJSONString = jsonObject.optString(name);
            if ((valueJSONString != null) && (valueJSONString.startsWith("#"))) {
                value = Bjson.optLink(valueJSONString);
            }
        }
        return checkConditionsTag(value);
    }

    private Bjson optObject(int index) {
        if (!isARRAY()) {
            return null;
        }
        Bjson value = null;
        JSONObject valueJSONObject = jsonArray.optJSONObject(index);
        if (valueJSONObject != null) {
            value = new Bjson(JSONType.OBJECT, valueJSONObject);
        } else {
            String valueJSONString;
            valueJSONString = jsonArray.optString(index);
            if ((valueJSONString != null) && (valueJSONString.startsWith("#"))) {
                value = Bjson.optLink(valueJSONString);
            }
        }
        return checkConditionsTag(value);
    }

    /**
     * Besides a real array child, this also returns a conditions-resolved object child or a
     * followed link. A link result here is not passed through the condition-tag check.
     */
    private Bjson optArray(String name) {
        if (!isOBJECT()) {
            return null;
        }
        Bjson value = null;
        JSONArray valueJSONArray;
        valueJSONArray = jsonObject.optJSONArray(name);
        if (valueJSONArray != null) {
            value = new Bjson(JSONType.ARRAY, valueJSONArray);
        } else if (jsonObject.optJSONObject(name) != null) {
            value = checkConditionsTag(new Bjson(JSONType.OBJECT, jsonObject.optJSONObject(name)));
        } else {
            String valueJSONString;
            valueJSONString = jsonObject.optString(name);
            if ((valueJSONString != null) && (valueJSONString.startsWith("#"))) {
                value = Bjson.optLink(valueJSONString);
            }
        }
        return value;
    }

    /**
     * Index counterpart of optArray(String), with the same three cases.
     */
    public Bjson optArray(int index) {
        if (!isARRAY()) {
            return null;
        }
        Bjson value = null;
        JSONArray valueJSONArray = jsonArray.optJSONArray(index);
        if (valueJSONArray != null) {
            value = new Bjson(JSONType.ARRAY, valueJSONArray);
        } else if (jsonArray.optJSONObject(index) != null) {
            value = checkConditionsTag(new Bjson(JSONType.OBJECT, jsonArray.optJSONObject(index)));
        } else {
            String valueJSONString;
            valueJSONString = jsonArray.optString(index);
            if ((valueJSONString != null) && (valueJSONString.startsWith("#"))) {
                value = Bjson.optLink(valueJSONString);
            }
        }
        return value;
    }

    // Follows a link such as "#jsonFile,name;#jsonObject,key;#jsonString,key" step by step.
    private static Bjson optLink(String entry) {
        // Each step narrows the current value. If the first step is not "#jsonFile", no current
        // value exists yet, so the other step kinds return null.
        Bjson jsonFile = null;

        String[] _entries = entry.split(";");
        for (int j = 0; j < _entries.length; j++) {

            String fileName;
            String[] detailsLink = _entries[j].split(",");
            // A step without a comma, or with an unknown kind, ends the chain with null.
            if (detailsLink.length > 1) {
                switch (detailsLink[0]) {
                    case "#jsonFile":
                        fileName = detailsLink[1];
                        // getIdentifier returns 0 for an unknown name, so JsonReader fails to open
                        // it and the result is a STRING instance with null text. Any later
                        // "#jsonObject" or "#jsonArray" step then returns null.
                        jsonFile = new Bjson(BreviaireActivity.mContext, BreviaireActivity.mContext.getResources().getIdentifier(fileName, "raw", BreviaireActivity.mContext.getPackageName()));
                        break;
                    case "#jsonObject":
                        try {
                            if ((jsonFile != null) && (jsonFile.jsonType == JSONType.OBJECT)) {
                                jsonFile = jsonFile.optObject(detailsLink[1]);
                            } else if ((jsonFile != null) && (jsonFile.jsonType == JSONType.ARRAY)) {
                                // On an array, the argument must be a decimal index; otherwise
                                // valueOf throws and the chain returns null.
                                jsonFile = jsonFile.optObject(Integer.valueOf(detailsLink[1]));
                            } else {
                                return null;
                            }
                        } catch (Exception ex) {
                            Log.e(LOGTAG, "JSONFILE ARRAY ERROR, exception while using JSONBRevReader", ex);
                            return null;
                        }
                        break;
                    case "#jsonArray":
                        if ((jsonFile != null) && (jsonFile.isOBJECT())) {
                            jsonFile = jsonFile.optArray(detailsLink[1]);
                        } else if ((jsonFile != null) && (jsonFile.isARRAY())) {
                            try {
                                // A bad index here is only logged, so the chain carries on with
                                // the current value unchanged.
                                jsonFile = jsonFile.optArray(Integer.valueOf(detailsLink[1]));
                            } catch (Exception ex) {
                                Log.e(LOGTAG, "JSONFILE ARRAY ERROR, exception while using JSONBRevReader", ex);
                            }
                        } else {
                            return null;
                        }
                        break;
                    case "#jsonString":
                        if (jsonFile == null) {
                            return null;
                        } else if (jsonFile.isOBJECT()) {
                            // Reads the raw org.json string, so a "#" link or condition tag inside
                            // that string is not resolved at this step.
                            jsonFile = new Bjson(JSONType.STRING, jsonFile.getJsonObject().optString(detailsLink[1]));
                        } else if (jsonFile.jsonType == JSONType.ARRAY) {
                            try {
                                jsonFile = new Bjson(JSONType.STRING, jsonFile.getJsonArray().optString(Integer.valueOf(detailsLink[1])));
                            } catch (Exception ex) {
                                Log.e(LOGTAG, "JSONFILE ARRAY ERROR, exception while using JSONBRevReader", ex);
                            }
                        }
                        break;
                    default:
                        return null;
                }
            } else {
                return null;
            }
        }
        return jsonFile;
    }

    /**
     * Only objects are checked, and only the first of these four tags found, in this order,
     * decides. The matching child is returned, otherwise the "default" child, otherwise null;
     * objects without any tag come back unchanged.
     */
    private static Bjson checkConditionsTag(Bjson bjson) {
        if (bjson == null) {
            return null;
        }

        if (!bjson.isOBJECT()) {
            return bjson;
        } else if (bjson.has("#tempsliturgique")) {
            // This is a substring test on the tag's text. A tag reading "avent;noel" matches a
            // season whose name is "noel", and the child chosen is the one named exactly after the
            // season.
            if (bjson.optString("#tempsliturgique").contains(ordo.getTemps_liturgique().getName())) {
                return bjson.opt(ordo.getTemps_liturgique().getName());
            } else if (bjson.has("default")) {
                return bjson.opt("default");
            } else {
                return null;
            }
        } else if (bjson.has("#degre")) {
            if (bjson.optString("#degre").contains(ordo.getDegre().getName())) {
                return bjson.opt(ordo.getDegre().getName());
            } else if (bjson.has("default")) {
                return bjson.opt("default");
            } else {
                return null;
            }
        } else if (bjson.has("#semaineliturgique")) {
            String semaineRef = bjson.optString("#semaineliturgique");
            Ordo.SEMAINE_LITURGIQUE semaineLiturgique = Ordo.SEMAINE_LITURGIQUE.getSemaineByRef(semaineRef);
            // A week entry applies from its own week onward. If the entry's value is 3 and the
            // current week's is 5, the child named by the reference is chosen; a reference that
            // maps to DEFAULT never matches.
            if ((semaineLiturgique != Ordo.SEMAINE_LITURGIQUE.DEFAULT) && (semaineLiturgique.getValue() <= ordo.getSemaine().getValue())) {
                return bjson.opt(semaineRef);
            } else if (bjson.has("default")) {
                return bjson.opt("default");
            } else {
                return null;
            }
        } else if (bjson.has("#jours")) {
            // Expects "key:MM-DD,MM-DD". For "ot:12-17,12-24", the child "ot" applies between
            // December 17 and December 24 of the current year.
            String[] values = bjson.optString("#jours").split(":");
            String[] jours = values[1].split(",");
            String[] jourDebut = jours[0].split("-");
            String[] jourFin = jours[1].split("-");
            Calendar cal = new GregorianCalendar();
            Calendar calDebut = (Calendar) cal.clone();
            // Calendar months are zero-based, hence the minus one. The clones keep the current
            // time of day, so the strict after and before tests exclude both boundary days.
            calDebut.set(calDebut.get(Calendar.YEAR), Integer.valueOf(jourDebut[0]) - 1, Integer.valueOf(jourDebut[1]));
            Calendar calFin = (Calendar) cal.clone();
            calFin.set(calFin.get(Calendar.YEAR), Integer.valueOf(jourFin[0]) - 1, Integer.valueOf(jourFin[1]));

            if ((cal.getTime().after(calDebut.getTime())) && (cal.getTime().before(calFin.getTime()))) {
                try {
                    String OT = bjson.getJsonObject().getString(values[0]);
                    // Only the first "JJ" and "MM" are replaced, with the two-digit day and month;
                    // on December 20, "JJ-MM" becomes "20-12".
                    OT = OT.replaceFirst("JJ", String.format(Locale.FRANCE, "%02d", cal.get(Calendar.DAY_OF_MONTH)));
                    OT = OT.replaceFirst("MM", String.format(Locale.FRANCE, "%02d", cal.get(Calendar.MONTH) + 1));
                    // The substituted text is written back into this object, so the placeholders
                    // are gone if the same object is checked again.
                    bjson.getJsonObject().put(values[0], OT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return bjson.opt(values[0]);
            } else if (bjson.has("default")) {
                return bjson.opt("default");
            } else {
                return null;
            }
        } else {
            return bjson;
        }
    }
}
