// Stand-in for Capacitor's JSObject (the host's runtime is not built here): a JSONObject whose
// put does not throw, with the typed getters the plug-in calls.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public JSObject() {
    super();
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }

  public String getString(String key, String defaultValue) {
    Object value = opt(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInteger(String key, Integer defaultValue) {
    Object value = opt(key);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}
