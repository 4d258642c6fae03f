// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't run here: one call from
// JavaScript, made by the host's part from the call's options, keeping its outcome for it to read.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject outcome = null;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        return data.has(name) ? data.optString(name) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        // Capacitor returns the default for a non-boolean; this gives optBoolean's value.
        return data.has(name) ? Boolean.valueOf(data.optBoolean(name)) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        outcome = new JSObject().put("success", true).put("data", result);
    }

    public void reject(String message, String code) {
        outcome = new JSObject().put("success", false)
            .put("error", new JSObject().put("message", message).put("code", code));
    }

    // What the bridge would send back to JavaScript; null while the call is pending.
    public JSObject getOutcome() {
        return outcome;
    }
}
