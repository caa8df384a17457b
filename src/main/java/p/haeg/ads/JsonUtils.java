/*
 * Static helpers for org.json: merging objects, flattening nested objects and arrays to one level,
 * collecting string leaves, building URL query strings, and converting objects to JSONObject
 * through Gson. Arrays are turned into objects keyed by index, using range and toJSONObject, and
 * then recursed like objects. Flattening resolves key clashes with random suffixes and expands
 * "vast_xml" strings into their text nodes.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class JsonUtils {

    /**
     * Later objects win on duplicate keys: merge({"a":1},{"a":2,"b":3}) gives {"a":2,"b":3}. A
     * null argument makes keys() throw NullPointerException.
     */
    public static JSONObject merge(JSONObject... jsonObjects) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (JSONObject obj : jsonObjects) {
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                jsonObject.put(key, obj.get(key));
            }
        }
        return jsonObject;
    }

    public static JSONObject flatten(JSONObject jsonObject) {
        JSONObject flattenedJson = new JSONObject();
        Set<Object> processed = new HashSet<>();
        try {
            // On a JSONException, whatever was built so far is returned.
            return flattenInto(jsonObject, flattenedJson, processed);
        } catch (JSONException e) {
            return flattenedJson;
        }
    }

    /**
     * Example: {"q":"a b","n":"1"} gives "q=a%20b&n=1", with pairs in names() order and keys left
     * unencoded. An empty object gives "".
     */
    public static String toQueryString(JSONObject jsonObject) throws JSONException, UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (jsonObject.length() == 0) return "";
        JSONArray names = jsonObject.names();
        String firstKey = names.getString(0);
        String firstValue = jsonObject.getString(firstKey);
        String firstParam = buildParam(firstKey, firstValue, "");
        query.append(firstParam);
        if (jsonObject.length() == 1) return query.toString();
        for (int i = 1; i < jsonObject.names().length(); i++) {
            String key = names.getString(i);
            String keyVal = jsonObject.getString(key);
            String param = buildParam(key, keyVal, "&");
            query.append(param);
        }
        return query.toString();
    }

    public static String buildParam(String key, String keyVal, String prefix) throws JSONException, UnsupportedEncodingException {
        String value = URLEncoder.encode(keyVal, "UTF-8");
        // URLEncoder writes a space as '+', so '+' is swapped for "%20". A literal plus sign is
        // already encoded as "%2B" and is not touched.
        value = value.replace("+", "%20");
        return prefix + key + "=" + value;
    }

    /**
     * range(3) gives [0,1,2], which serves as the keys when an array is turned into an object.
     */
    public static JSONArray range(int count) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < count; i++) {
            jsonArray.put(i);
        }
        return jsonArray;
    }

    public static List<String> collectStrings(JSONObject jsonObject) {
        List<String> stringList = new ArrayList<>();
        try {
            return collectStrings(jsonObject, stringList);
        } catch (JSONException e) {
            return stringList;
        }
    }

    public static List<String> collectStrings(JSONObject jsonObject, List<String> outputStrings) throws JSONException {
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object obj = jsonObject.get(key);
            if (obj instanceof String) {
                outputStrings.add((String) obj);
            } else if (obj instanceof JSONObject) {
                collectStrings((JSONObject) obj, outputStrings);
            } else if (obj instanceof JSONArray) {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                if (jsonArray.length() > 0) {
                    // An array ["x",{"y":"z"}] becomes {"0":"x","1":{"y":"z"}}, so both "x" and
                    // "z" are collected. Numbers, booleans and nulls are skipped.
                    collectStrings(jsonArray.toJSONObject(range(jsonArray.length())), outputStrings);
                }
            }
        }
        return outputStrings;
    }

    /**
     * processed drops a leaf value already seen in this walk, even under another key:
     * {"a":1,"b":1} gives {"a":1}. It is cleared at the end of every call, nested calls included,
     * so it only catches repeats seen since the last nested object or array finished.
     */
    public static JSONObject flattenInto(JSONObject jsonObject, JSONObject flattenedJson, Set<Object> processed) throws JSONException {
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object obj = jsonObject.get(key);

            if (obj instanceof JSONObject) {
                flattenInto((JSONObject) obj, flattenedJson, processed);
            } else if (obj instanceof JSONArray) {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                if (jsonArray.length() > 0) {
                    flattenInto(jsonArray.toJSONObject(range(jsonArray.length())), flattenedJson, processed);
                }
            } else {
                if (processed.contains(obj)) continue;
                processed.add(obj);
                if (flattenedJson.has(key)) {
                    // On a key clash, the later value gets a suffixed key: {"a":1,"b":{"a":2}}
                    // gives "a":1 and "a_<random>":2.
                    flattenedJson.put(addRandomSuffix(key), obj);
                } else if (key.equalsIgnoreCase("vast_xml")) {
                    // The "vast_xml" string itself is not stored. Each text node parsed from it
                    // goes under its own suffixed key, and a parse failure stores nothing.
                    parseVastInto(obj, flattenedJson);
                } else {
                    flattenedJson.put(key, obj);
                }
            }
        }
        processed.clear();
        return flattenedJson;
    }

    public static void parseVastInto(Object obj, JSONObject flattenedJson) {
        try {
            if (obj instanceof String) {
                for (String element : AdXmlUtils.parseTextNodes((String) obj)) {
                    flattenedJson.put(addRandomSuffix("vast_xml"), element);
                }
            }
        } catch (XmlPullParserException | IOException | JSONException ignored) {
        }
    }

    public static String addRandomSuffix(String key) {
        // The suffix is a random number from 0 to 99999, so output keys differ between runs.
        return key + "_" + new Random().nextInt(100000);
    }

    /**
     * Returns null when Gson's output is empty or not a JSON object. For example, a null target
     * serializes to "null", which JSONObject rejects.
     */
    public static JSONObject toJsonObject(Object target) {
        Gson gson = new GsonBuilder().create();
        String responseString = gson.toJson(target);
        if (!TextUtils.isEmpty(responseString)) {
            try {
                return new JSONObject(responseString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same as the method above, except that fields the strategy rejects are left out of the
     * result.
     */
    public static JSONObject toJsonObject(Object target, ExclusionStrategy strategy) {
        Gson gson = new GsonBuilder().addSerializationExclusionStrategy(strategy).addDeserializationExclusionStrategy(strategy).create();
        String responseString = gson.toJson(target);
        if (!TextUtils.isEmpty(responseString)) {
            try {
                return new JSONObject(responseString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
