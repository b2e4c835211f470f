// Replacement for the Sunmi printer library (not served by any registry), under the name the
// helper uses: the connection callback handed to bindService, which wraps the service's binder.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class d_2 implements ServiceConnection {

  public abstract void onConnected(i_2 service);

  public abstract void onDisconnected();

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    onConnected(new g_2(service));
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    onDisconnected();
  }
}
