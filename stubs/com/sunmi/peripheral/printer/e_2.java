// Replacement for the Sunmi printer library (not served by any registry), under the name the
// helper uses: the library's exception, a RemoteException with a message.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public class e_2 extends RemoteException {
  public e_2(String message) {
    super(message);
  }
}
