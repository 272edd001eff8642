/*
 * Stand-in for Capacitor's BridgeActivity: the activity that hosts the plugins. Plugins are
 * registered before onCreate, which creates them and hands each this activity; a call from the
 * web layer names a plugin by its CapacitorPlugin name and one of its PluginMethods.
 */
package com.getcapacitor;

import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.f2;
import unnamed.gi;
import unnamed.hi;

public class BridgeActivity extends f2 {

    private final List<Class<? extends gi>> registered = new ArrayList<>();
    private final Map<String, gi> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends gi> pluginClass) {
        registered.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends gi> c : registered) {
            try {
                gi plugin = c.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + c.getName(), e);
            }
        }
    }

    /**
     * Takes one call from the web layer and runs the plugin method on this thread. The returned
     * call holds the answer, at once or, for a call kept alive, once the plugin gives it.
     */
    public hi callPluginMethod(String pluginName, String methodName, JSONObject options) throws Exception {
        gi plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, hi.class);
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(pluginName + "." + methodName);
        }
        hi call = new hi(options);
        method.invoke(plugin, call);
        return call;
    }
}
