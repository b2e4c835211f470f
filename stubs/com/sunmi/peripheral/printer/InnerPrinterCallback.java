// Replacement for the Sunmi printer library (not served by any registry):
// the connection callback handed to bindService, which wraps the service's binder.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class InnerPrinterCallback implements ServiceConnection {

  public abstract void onConnected(SunmiPrinterService service);

  public abstract void onDisconnected();

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    onConnected(new SunmiPrinterServiceProxy(service));
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    onDisconnected();
  }
}
