// Stand-in for the Sunmi printer service app (a device part, not rebuilt here): a local Binder
// that answers the printer library's transactions, keeps what it was asked to print and reports
// each job to the caller's callback.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.PrinterStateCheck;
import com.sunmi.peripheral.printer.SunmiPrinterServiceProxy;

import java.io.ByteArrayOutputStream;

public class SunmiPrinterServiceStandIn extends Binder {

  private final StringBuilder printed = new StringBuilder();
  private final StringBuilder buffer = new StringBuilder();
  private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
  private boolean buffering;
  private int lineFeeds;
  private int cuts;

  @Override
  protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    data.enforceInterface(SunmiPrinterServiceProxy.DESCRIPTOR);
    reply.writeNoException();
    switch (code) {
      case SunmiPrinterServiceProxy.PRINTER_INIT:
        buffering = false;
        buffer.setLength(0);
        break;
      case SunmiPrinterServiceProxy.ENTER_BUFFER:
        buffering = true;
        break;
      case SunmiPrinterServiceProxy.PRINT_TEXT:
        (buffering ? buffer : printed).append(data.readString());
        break;
      case SunmiPrinterServiceProxy.COMMIT_BUFFER:
        printed.append(buffer);
        buffer.setLength(0);
        buffering = false;
        runResult(data.readStrongBinder());
        break;
      case SunmiPrinterServiceProxy.SEND_RAW_DATA:
        raw.writeBytes(data.createByteArray());
        runResult(data.readStrongBinder());
        break;
      case SunmiPrinterServiceProxy.PRINTER_STATE:
        // Every state query reports a ready printer, whatever has happened; a real printer service
        // reports the printer's actual state.
        reply.writeInt(PrinterStateCheck.PRINTER_READY);
        break;
      case SunmiPrinterServiceProxy.LINE_WRAP:
        lineFeeds += data.readInt();
        break;
      case SunmiPrinterServiceProxy.CUT_PAPER:
        cuts++;
        break;
      default:
        return false;
    }
    return true;
  }

  private static void runResult(IBinder callback) throws RemoteException {
    if (callback == null) {
      return;
    }
    Parcel result = Parcel.obtain();
    try {
      result.writeInterfaceToken(InnerResultCallback.DESCRIPTOR);
      // Every job is reported as a success (1); a real service can report a failed job.
      result.writeInt(1);
      callback.transact(InnerResultCallback.RUN_RESULT, result, null, IBinder.FLAG_ONEWAY);
    } finally {
      result.recycle();
    }
  }

  /** The text printed so far. */
  public synchronized String getPrintedText() {
    return printed.toString();
  }

  /** The raw ESC/POS bytes received so far. */
  public synchronized byte[] getRawBytes() {
    return raw.toByteArray();
  }

  public synchronized int getLineFeeds() {
    return lineFeeds;
  }

  public synchronized int getCuts() {
    return cuts;
  }
}
