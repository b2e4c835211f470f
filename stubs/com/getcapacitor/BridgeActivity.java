// Stand-in for Capacitor's BridgeActivity and bridge (the host's runtime is not built here): it
// creates each registered plug-in and calls load() (and handleOnDestroy() at destroy), calls a
// @PluginMethod by name with a JSON payload, hands activity and permission results to the waiting
// call's callback, and passes plug-in events on to its listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Runs each plug-in method at once on the caller's thread and routes activity and permission
 * results back through counted request codes with startActivityForResult and requestPermissions,
 * whereas Capacitor runs plug-in methods on its own background thread and registers activity
 * result launchers for results and permission requests.
 */
public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<Integer, Waiting> waiting = new HashMap<>();
  private final List<BiConsumer<String, JSObject>> listeners = new ArrayList<>();
  private int nextRequestCode = 1;

  private record Waiting(Plugin plugin, PluginCall call, Method callback) {}

  /** Registers a plug-in class; call it before onCreate, as a Capacitor app does. */
  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugin.load();
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot load plug-in " + pluginClass.getName(), e);
      }
    }
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins.values()) {
      plugin.handleOnDestroy();
    }
    super.onDestroy();
  }

  /** Listens to every event that a plug-in sends with notifyListeners. */
  public void addEventListener(BiConsumer<String, JSObject> listener) {
    listeners.add(listener);
  }

  void triggerEvent(String eventName, JSObject data) {
    for (BiConsumer<String, JSObject> listener : listeners) {
      listener.accept(eventName, data);
    }
  }

  /** Calls the plug-in's @PluginMethod by name, as the web app does; the call holds the answer. */
  public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    Plugin plugin = plugins.get(pluginName);
    for (Method method : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
        invoke(plugin, method, call);
        return call;
      }
    }
    call.reject("method not implemented: " + pluginName + "." + methodName);
    return call;
  }

  void launchForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
    int requestCode = keepWaiting(plugin, call, callbackName, PluginCall.class, ActivityResult.class);
    try {
      startActivityForResult(intent, requestCode);
    } catch (RuntimeException e) {
      waiting.remove(requestCode);
      throw e;
    }
  }

  void requestPermissionForAlias(Plugin plugin, String alias, PluginCall call, String callbackName) {
    for (Permission permission : plugin.getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) {
        requestPermissions(permission.strings(), keepWaiting(plugin, call, callbackName, PluginCall.class));
        return;
      }
    }
    throw new IllegalArgumentException("unknown permission alias: " + alias);
  }

  private int keepWaiting(Plugin plugin, PluginCall call, String callbackName, Class<?>... parameterTypes) {
    try {
      Method callback = plugin.getClass().getDeclaredMethod(callbackName, parameterTypes);
      int requestCode = nextRequestCode++;
      waiting.put(requestCode, new Waiting(plugin, call, callback));
      return requestCode;
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("no callback " + callbackName, e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Waiting w = waiting.remove(requestCode);
    if (w != null) {
      invoke(w.plugin(), w.callback(), w.call(), new ActivityResult(resultCode, data));
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Waiting w = waiting.remove(requestCode);
    if (w != null) {
      invoke(w.plugin(), w.callback(), w.call());
    }
  }

  private static void invoke(Plugin plugin, Method method, Object... args) {
    PluginCall call = (PluginCall) args[0];
    try {
      method.setAccessible(true);
      method.invoke(plugin, args);
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    } catch (IllegalAccessException e) {
      call.reject(String.valueOf(e));
    }
  }
}
