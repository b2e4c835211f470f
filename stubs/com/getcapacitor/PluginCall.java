// Stand-in for Capacitor's PluginCall (the host's runtime is not built here): one call from the
// web app, with its JSON payload; the caller gets the resolved or rejected result once.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

  private final JSObject data;
  private boolean done;
  private JSObject result;
  private String error;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    return data.getString(key, defaultValue);
  }

  public Integer getInt(String key, Integer defaultValue) {
    return data.getInteger(key, defaultValue);
  }

  public Boolean getBoolean(String key) {
    return getBoolean(key, null);
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    Object value = data.opt(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public JSObject getObject(String key) {
    Object value = data.opt(key);
    if (value instanceof JSObject) {
      return (JSObject) value;
    }
    try {
      return value instanceof JSONObject ? new JSObject(value.toString()) : null;
    } catch (org.json.JSONException e) {
      return null;
    }
  }

  /** The bridge keeps every call that waits for a callback, so there is nothing more to keep. */
  public void save() {}

  public synchronized void resolve(JSObject value) {
    if (!done) {
      done = true;
      result = value;
    }
  }

  public synchronized void reject(String message) {
    if (!done) {
      done = true;
      error = message;
    }
  }

  public synchronized boolean isDone() {
    return done;
  }

  /** The resolved value, or null while the call waits or after a rejection. */
  public synchronized JSObject getResult() {
    return result;
  }

  /** The rejection message, or null. */
  public synchronized String getError() {
    return error;
  }
}
