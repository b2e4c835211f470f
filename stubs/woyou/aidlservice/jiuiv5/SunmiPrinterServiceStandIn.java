// Stand-in for the Sunmi printer service app (a device part, not rebuilt here): a local Binder
// that answers the printer library's transactions, keeps what it was asked to print and reports
// each job to the caller's callback.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.sunmi.peripheral.printer.f_2;
import com.sunmi.peripheral.printer.g_2;

import java.io.ByteArrayOutputStream;

import o1.b_2;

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
    data.enforceInterface(g_2.DESCRIPTOR);
    reply.writeNoException();
    switch (code) {
      case g_2.PRINTER_INIT:
        buffering = false;
        buffer.setLength(0);
        break;
      case g_2.ENTER_BUFFER:
        buffering = true;
        break;
      case g_2.PRINT_TEXT:
        (buffering ? buffer : printed).append(data.readString());
        break;
      case g_2.COMMIT_BUFFER:
        printed.append(buffer);
        buffer.setLength(0);
        buffering = false;
        runResult(data.readStrongBinder());
        break;
      case g_2.SEND_RAW_DATA:
        raw.writeBytes(data.createByteArray());
        runResult(data.readStrongBinder());
        break;
      case g_2.PRINTER_STATE:
        reply.writeInt(b_2.PRINTER_READY);
        break;
      case g_2.LINE_WRAP:
        lineFeeds += data.readInt();
        break;
      case g_2.CUT_PAPER:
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
      result.writeInterfaceToken(f_2.DESCRIPTOR);
      result.writeInt(1);
      callback.transact(f_2.RUN_RESULT, result, null, IBinder.FLAG_ONEWAY);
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
