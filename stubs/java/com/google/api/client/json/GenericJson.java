// Stand-in for google-http-client's GenericJson: a model kept as its JSON object.
package com.google.api.client.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class GenericJson {
    protected JSONObject json = new JSONObject();

    protected <T extends GenericJson> T put(String key, Object value) {
        try {
            json.put(key, value instanceof GenericJson ? ((GenericJson) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    protected String string(String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    protected <M extends GenericJson> M model(String key, Class<M> type) {
        JSONObject o = json.optJSONObject(key);
        return o == null ? null : wrap(o, type);
    }

    protected <M extends GenericJson> List<M> items(Class<M> type) {
        JSONArray a = json.optJSONArray("items");
        if (a == null) {
            return null;
        }
        List<M> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            list.add(wrap(a.optJSONObject(i), type));
        }
        return list;
    }

    public static <M extends GenericJson> M wrap(JSONObject o, Class<M> type) {
        try {
            Constructor<M> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            M m = c.newInstance();
            m.json = o;
            return m;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
