// Replacement for the Sunmi printer library (not served by any registry):
// the library's exception, a RemoteException with a message.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public class InnerPrinterException extends RemoteException {
  public InnerPrinterException(String message) {
    super(message);
  }
}
