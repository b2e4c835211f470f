// Replacement for the Sunmi printer library (not served by any registry):
// the printer service type.
package com.sunmi.peripheral.printer;

import android.os.IInterface;

public interface SunmiPrinterService extends IInterface {}
