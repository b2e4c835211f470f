// Replacement for the Sunmi printer library (not served by any registry):
// the result callback, a Binder that the printer service calls back.
package com.sunmi.peripheral.printer;

import android.os.Binder;
import android.os.Parcel;

public abstract class InnerResultCallback extends Binder {

  public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";
  public static final int RUN_RESULT = 1;
  public static final int RETURN_STRING = 2;
  public static final int RAISE_EXCEPTION = 3;
  public static final int PRINT_RESULT = 4;

  public abstract void onRunResult(boolean isSuccess);

  public abstract void onReturnString(String result);

  public abstract void onRaiseException(int code, String msg);

  public abstract void onPrintResult(int code, String msg);

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    // The token is checked before the code, and other codes return false. This is unlike an
    // AIDL-generated stub, which hands them to Binder.onTransact.
    data.enforceInterface(DESCRIPTOR);
    switch (code) {
      case RUN_RESULT:
        onRunResult(data.readInt() != 0);
        return true;
      case RETURN_STRING:
        onReturnString(data.readString());
        return true;
      case RAISE_EXCEPTION:
        onRaiseException(data.readInt(), data.readString());
        return true;
      case PRINT_RESULT:
        onPrintResult(data.readInt(), data.readString());
        return true;
      default:
        return false;
    }
  }
}
