// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't run here: a JSON
// object whose put calls return it and throw nothing checked.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Capacitor's JSObject swallows this; the stub throws.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
