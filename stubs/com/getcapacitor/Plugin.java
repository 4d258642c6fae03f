// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't run here: the base of a
// plugin, handed its Activity by the host's part, which also listens to the events it notifies.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Plugin {

    private Activity activity;
    private final List<BiConsumer<String, JSObject>> listeners = new ArrayList<>();

    public void load(Activity activity) {
        this.activity = activity;
    }

    public void addEventListener(BiConsumer<String, JSObject> listener) {
        listeners.add(listener);
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public PermissionState getPermissionState(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!p.alias().equals(alias)) continue;
            for (String s : p.strings()) {
                if (activity.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                    return PermissionState.PROMPT;
                }
            }
            return PermissionState.GRANTED;
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    // The user's answer is Android's: the callback reads it with getPermissionState.
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        // Capacitor shows a system prompt and calls back once the user answers; this stub shows
        // nothing and invokes the callback at once, so the outcome is whatever permission state
        // the host already set.
        getPermissionState(alias);
        try {
            Method m = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!m.isAnnotationPresent(PermissionCallback.class)) {
                throw new IllegalArgumentException(callbackName + " is no @PermissionCallback");
            }
            m.setAccessible(true);
            m.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (BiConsumer<String, JSObject> l : listeners) l.accept(eventName, data);
    }

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}
}
