package com.fentarel.speechmanager.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes one array out of a JSON object text; null when the key is absent.
 */
public class JsonArrayUtil {
    public static JSONArray getArray(String json, String key) throws JSONException {
        return new JSONObject(json).optJSONArray(key);
    }
}
