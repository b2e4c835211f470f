// Replacement for the Sunmi printer library (not served by any registry):
// the printer's state check.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public final class PrinterStateCheck {
  /** The state a service reports for a printer that is ready to print. */
  public static final int PRINTER_READY = 1;

  private PrinterStateCheck() {}

  /** Whether the service reports a printer that can print; throws where it cannot tell. */
  public static boolean isPrinterReady(SunmiPrinterService service) throws InnerPrinterException {
    if (!(service instanceof SunmiPrinterServiceProxy)) {
      throw new InnerPrinterException("printer service not connected");
    }
    try {
      return ((SunmiPrinterServiceProxy) service).printerState() == PRINTER_READY;
    } catch (RemoteException e) {
      throw new InnerPrinterException("printer state unreadable: " + e.getMessage());
    }
  }
}
