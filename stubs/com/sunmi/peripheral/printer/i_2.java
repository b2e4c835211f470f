// Replacement for the Sunmi printer library (not served by any registry), under the name the
// helper uses: the printer service type.
package com.sunmi.peripheral.printer;

import android.os.IInterface;

public interface i_2 extends IInterface {}
