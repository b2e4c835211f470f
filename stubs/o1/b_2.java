// Replacement for the Sunmi printer library (not served by any registry), under the name the
// helper uses: the printer's state check.
package o1;

import android.os.RemoteException;

import com.sunmi.peripheral.printer.e_2;
import com.sunmi.peripheral.printer.g_2;
import com.sunmi.peripheral.printer.i_2;

public final class b_2 {
  /** The state a service reports for a printer that is ready to print. */
  public static final int PRINTER_READY = 1;

  private b_2() {}

  /** Whether the service reports a printer that can print; throws where it cannot tell. */
  public static boolean t(i_2 service) throws e_2 {
    if (!(service instanceof g_2)) {
      throw new e_2("printer service not connected");
    }
    try {
      return ((g_2) service).printerState() == PRINTER_READY;
    } catch (RemoteException e) {
      throw new e_2("printer state unreadable: " + e.getMessage());
    }
  }
}
