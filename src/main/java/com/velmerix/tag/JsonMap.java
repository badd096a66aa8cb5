/*
 * A chainable wrapper around a HashMap that converts to and from org.json JSONObject. put calls
 * return the same instance, so values can be chained and then turned into JSON with toJson. Most
 * operations swallow their exceptions and return partial or empty results instead of failing.
 */
package com.velmerix.tag;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class JsonMap {

    protected static final String TAG = "JsonMap";
    public HashMap<String, Object> map = new HashMap();

    public JsonMap() {

    }

    /**
     * Copies only the top-level keys. If reading a key fails, copying stops and the keys copied so
     * far are kept. A null argument throws before the try.
     */
    public JsonMap(JSONObject json) {
        Iterator<String> iter = json.keys();
        try {
            while (iter.hasNext()) {
                String key = iter.next();
                map.put(key, json.get(key));
            }
        } catch (Exception e) {
        }
    }

    public static JsonMap create() {
        return new JsonMap();
    }

    public static JsonMap create(JSONObject json) {
        return new JsonMap(json);
    }

    /**
     * Input that is not valid JSON gives an empty map.
     */
    public static JsonMap create(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return new JsonMap(obj);
        } catch (Exception e) {
            return new JsonMap();
        }
    }

    public JsonMap put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    /**
     * The key must hold a JSONObject. A missing key passes null to the constructor, which throws.
     */
    public JsonMap getData(String key) {
        return new JsonMap((JSONObject) map.get(key));
    }

    public JsonMap getData(String key, Object otherwise) {
        return new JsonMap((JSONObject) get(key, otherwise));
    }

    /**
     * Sets key2 inside the JSONObject stored at key. If key is missing or holds another type, the
     * exception is swallowed and nothing changes.
     */
    public JsonMap putJSONObject(String key, String key2, Object value) {
        try {
            JSONObject _obj = (JSONObject) map.get(key);
            _obj.put(key2, value);
            map.put(key, _obj);
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * Works like putJSONObject, but for a HashMap stored at key.
     */
    public JsonMap putMap(String key, String key2, Object value) {
        try {
            HashMap _map = (HashMap) map.get(key);
            _map.put(key2, value);
            map.put(key, _map);
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * A missing key gives otherwise.
     */
    public Object get(String key, Object otherwise) {
        try {
            return map.containsKey(key) ? map.get(key) : otherwise;
        } catch (Exception e) {
            Logger.e(TAG, "Error on get", Logger.toString(e));
            return otherwise;
        }
    }

    public String getString(String key) {
        // A missing key gives "". A non-String value throws ClassCastException here, outside get's
        // try.
        return (String) get(key, "");
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key, new JSONObject());
    }

    /**
     * Stores an empty JSONObject under key, as HttpTask.error does for "data".
     */
    public JsonMap put(String key) {
        try {
            map.put(key, new JSONObject());
        } catch (Exception e) {
        }
        return this;
    }

    public JsonMap put(HashMap<String, Object> values) {
        for (String i : values.keySet()) {
            map.put(i, values.get(i));
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Keys come in HashMap order. A failing put stops the loop and returns the keys copied
            // so far.
            for (String key : map.keySet()) {
                json.put(key, map.get(key));
            }
        } catch (Exception e) {
        }
        return json;
    }

    public String toString() {
        JSONObject json = toJson();
        return json.toString();
    }
}
