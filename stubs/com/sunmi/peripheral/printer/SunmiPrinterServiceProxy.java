// Replacement for the Sunmi printer library (not served by any registry):
// the binder proxy of the printer service. Each call is one transaction on remote
// under the service's interface token.
package com.sunmi.peripheral.printer;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Function;

public class SunmiPrinterServiceProxy implements SunmiPrinterService {

  public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
  public static final int PRINTER_INIT = 1;
  public static final int ENTER_BUFFER = 2;
  public static final int PRINT_TEXT = 3;
  public static final int COMMIT_BUFFER = 4;
  public static final int SEND_RAW_DATA = 5;
  public static final int PRINTER_STATE = 6;
  /**
   * The helper sends these two itself: a line feed, then the cut at CUT_PAPER +
   * methodCodeShifts[10].
   */
  public static final int LINE_WRAP = 10;
  public static final int CUT_PAPER = 33;
  public final IBinder remote;
  /**
   * methodCodeShifts[i] shifts the code of method i on this service version (9527: the model
   * lacks it); none here.
   */
  public final int[] methodCodeShifts = new int[11];

  public SunmiPrinterServiceProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  /** Starts a buffer: what follows prints at once when the buffer is committed. */
  public void enterPrinterBuffer() throws RemoteException {
    transact(ENTER_BUFFER, request(), reply -> null);
  }

  /** Commits the buffer; the service reports the job to the callback. */
  public void commitPrinterBuffer(InnerResultCallback callback) throws RemoteException {
    Parcel request = request();
    request.writeStrongBinder(callback);
    transact(COMMIT_BUFFER, request, reply -> null);
  }

  public void printText(String text) throws RemoteException {
    Parcel request = request();
    request.writeString(text);
    transact(PRINT_TEXT, request, reply -> null);
  }

  /** Initialises the printer. */
  public void printerInit() throws RemoteException {
    transact(PRINTER_INIT, request(), reply -> null);
  }

  /** Sends raw ESC/POS bytes; the service reports the job to the callback. */
  public void sendRawData(byte[] data, InnerResultCallback callback) throws RemoteException {
    Parcel request = request();
    request.writeByteArray(data);
    request.writeStrongBinder(callback);
    transact(SEND_RAW_DATA, request, reply -> null);
  }

  /** The printer's state as the service reports it. */
  public int printerState() throws RemoteException {
    return transact(PRINTER_STATE, request(), Parcel::readInt);
  }

  private static Parcel request() {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(DESCRIPTOR);
    return request;
  }

  private <T> T transact(int code, Parcel request, Function<Parcel, T> readReply) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      if (!remote.transact(code, request, reply, 0)) {
        throw new InnerPrinterException("this version does not support this method!");
      }
      reply.readException();
      return readReply.apply(reply);
    } finally {
      reply.recycle();
      request.recycle();
    }
  }
}
