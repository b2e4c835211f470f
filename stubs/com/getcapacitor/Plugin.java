// Stand-in for Capacitor's Plugin base class (the host's runtime is not built here): what the
// plug-in calls, handed on to the BridgeActivity that created it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {

  BridgeActivity bridge;

  public void load() {}

  /** Called when the bridge activity is destroyed. */
  protected void handleOnDestroy() {}

  public Context getContext() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge;
  }

  protected void notifyListeners(String eventName, JSObject data) {
    bridge.triggerEvent(eventName, data);
  }

  /** Launches the intent from the activity; its answer goes to the {@code @ActivityCallback} of that name. */
  public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.launchForResult(this, call, intent, callbackName);
  }

  /** Asks for the permissions of the alias; the answer goes to the {@code @PermissionCallback} of that name. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    bridge.requestPermissionForAlias(this, alias, call, callbackName);
  }
}
