/*
 * Prints on the built-in thermal printer by binding to its system service and blocking the calling
 * thread until the job ends. Both print methods share one pattern: check the context, the
 * installed service package and non-empty data, then bind with a callback that fills a one-slot
 * holder and releases latches. They wait up to 10 s for the connection and 15 s for the print
 * result, then unbind in a finally block. Plain text is buffered line by line and followed by
 * feedAndCut, which writes Binder transactions itself; raw ESC/POS bytes are sent as they are.
 * Failures leave with their original exception, mostly IllegalStateException carrying a short
 * code.
 */
package site.ongi.hardware;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.RemoteException;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.PrinterStateCheck;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.sunmi.peripheral.printer.SunmiPrinterServiceProxy;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sunmi 내장 열프린터 — AIDL 서비스에 {@code bindService}로 연결해 출력한다.
 */
public final class SunmiInnerPrinterHelper {

  /**
   * Package name checked by isAvailable and also set on the bind intent.
   */
  private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
  /** 출력 후 커팅 전에 넣는 줄바꿈 수 */
  private static final int POST_PRINT_LINE_WRAP = 4;

  private SunmiInnerPrinterHelper() {}

  /**
   * Only checks that the service package is installed, not that the printer is ready.
   */
  public static boolean isAvailable(Context context) {
    if (context == null) {
      return false;
    }
    try {
      context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  /**
   * 본문 출력 후 {@code lineWrap} + {@code cutPaper}로 용지 전진·커팅.
   */
  private static void feedAndCut(SunmiPrinterService service) throws RemoteException {
    // The proxy's typed methods are bypassed and the Binder parcels are written by hand, so the
    // cast requires the service to be the library's proxy.
    SunmiPrinterServiceProxy proxy = (SunmiPrinterServiceProxy) service;
    // Both parcels come from the pool and are recycled in the finally block even when transact or
    // readException throws.
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      request.writeInterfaceToken(SunmiPrinterServiceProxy.DESCRIPTOR);
      // Request layout for the feed: interface token, the feed count of 4 lines, then a null
      // callback binder.
      request.writeInt(POST_PRINT_LINE_WRAP);
      request.writeStrongBinder(null);
      proxy.remote.transact(SunmiPrinterServiceProxy.LINE_WRAP, request, reply, 0);
      // Rethrows an exception the service wrote into the reply, so a failed feed stops before the
      // cut.
      reply.readException();
    } finally {
      reply.recycle();
      request.recycle();
    }
    // When methodCodeShifts[10] is 9527, this throws after the feed has already been sent and
    // before any cut transaction.
    if (proxy.methodCodeShifts[10] == 9527) {
      throw new InnerPrinterException("this model does not support this method!");
    }
    request = Parcel.obtain();
    reply = Parcel.obtain();
    try {
      request.writeInterfaceToken(SunmiPrinterServiceProxy.DESCRIPTOR);
      request.writeStrongBinder(null);
      // The cut's transaction code is CUT_PAPER plus the proxy's shift entry, and its request
      // holds only the token and a null callback binder.
      boolean ok = proxy.remote.transact(
          SunmiPrinterServiceProxy.CUT_PAPER + proxy.methodCodeShifts[10], request, reply, 0);
      // A false transact means the service did not handle that code, which is reported as an
      // unsupported method.
      if (!ok) {
        throw new InnerPrinterException("this version does not support this method!");
      }
      reply.readException();
    } finally {
      reply.recycle();
      request.recycle();
    }
  }

  /**
   * 플레인 문자열을 줄 단위로 Sunmi 서비스에 출력한 뒤 용지를 전진·커팅한다.
   */
  public static void printPlainText(Context context, String text) {
    // Every exception thrown in this block, checked or not, reaches the outer catch and is
    // rethrown with its type unchanged.
    try {
      if (context == null) {
        throw new IllegalStateException("no_context");
      }
      if (!isAvailable(context)) {
        throw new IllegalStateException("sunmi_printer_unavailable");
      }
      // Whitespace-only text is rejected as well, because the check trims first.
      if (text == null || text.trim().isEmpty()) {
        throw new IllegalStateException("empty_print_data");
      }
      // 마지막 줄도 줄바꿈으로 끝나도록 맞춤
      if (!text.endsWith("\n")) {
        text = text + "\n";
      }
      final String data = text;
      // connected is released by onConnected or by a disconnect before connection, and printDone
      // by the first print callback or by any disconnect. Both waits have timeouts, so the
      // callbacks must arrive on a thread other than the caller's.
      final CountDownLatch connected = new CountDownLatch(1);
      final CountDownLatch printDone = new CountDownLatch(1);
      final AtomicReference<Exception> fail = new AtomicReference<>();
      // A one-element array lets the anonymous callback store the service for the waiting thread.
      final SunmiPrinterService[] serviceHolder = new SunmiPrinterService[1];

      InnerPrinterCallback callback = new InnerPrinterCallback() {
        @Override
        public void onConnected(SunmiPrinterService s) {
          serviceHolder[0] = s;
          connected.countDown();
        }

        @Override
        public void onDisconnected() {
          // A disconnect records the failure, also while a print waits. Before connection it
          // releases connected as well, so the 10-second wait ends at once.
          fail.compareAndSet(null, new IllegalStateException("sunmi_service_disconnected"));
          if (serviceHolder[0] == null) {
            connected.countDown();
          }
          printDone.countDown();
        }
      };

      // This same application context binds here and unbinds in the finally block below.
      Context appContext = context.getApplicationContext();
      if (appContext == null) {
        throw new InnerPrinterException("parameter must be not null!");
      }
      Intent intent = new Intent();
      intent.setPackage(SERVICE_PACKAGE);
      intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
      boolean bound = appContext.bindService(intent, callback, Context.BIND_AUTO_CREATE);

      // When bindService returns false no unbind is attempted, since the finally block only guards
      // the waits that follow.
      if (!bound) {
        throw new IllegalStateException("sunmi_bind_failed");
      }

      try {
        if (!connected.await(10, TimeUnit.SECONDS)) {
          throw new IllegalStateException("sunmi_connect_timeout");
        }
        SunmiPrinterService service = serviceHolder[0];
        if (service == null) {
          Exception e1 = fail.get();
          throw e1 == null ? new IllegalStateException("sunmi_printer_unavailable") : e1;
        }

        SunmiPrinterServiceProxy proxy = (SunmiPrinterServiceProxy) service;
        // printerInit runs first, then buffered mode collects every line, so the single callback
        // passed to commitPrinterBuffer reports on the whole text.
        proxy.printerInit();
        proxy.enterPrinterBuffer();
        // The final "\n" is dropped before the split, so "a\nb\n" prints "a\n", "b\n"; the -1 limit
        // keeps the blank lines that the text itself ends with.
        for (String line : data.substring(0, data.length() - 1).split("\n", -1)) {
          proxy.printText(line + "\n");
        }
        proxy.commitPrinterBuffer(new InnerResultCallback() {
          @Override
          public void onPrintResult(int code, String msg) {
            // A non-zero code 3 with message msg becomes "sunmi_print_3:msg"; set replaces any
            // earlier failure, unlike the compareAndSet in the disconnect handler.
            if (code != 0) {
              fail.set(new IllegalStateException("sunmi_print_" + code + ":" + msg));
            }
            printDone.countDown();
          }

          @Override
          public void onRunResult(boolean isSuccess) {
            if (!isSuccess) {
              fail.set(new IllegalStateException("sunmi_print_failed"));
            }
            printDone.countDown();
          }

          @Override
          public void onReturnString(String result) {}

          @Override
          public void onRaiseException(int code, String msg) {
            fail.set(new IllegalStateException("sunmi_" + code + ":" + msg));
            printDone.countDown();
          }
        });

        // Whichever callback arrives first opens the latch, and the failure it recorded is
        // rethrown just below.
        if (!printDone.await(15, TimeUnit.SECONDS)) {
          throw new IllegalStateException("sunmi_print_timeout");
        }
        Exception err = fail.get();
        if (err != null) {
          throw err;
        }
        try {
          feedAndCut(service);
        } catch (RemoteException ce) {
          // 출력 성공 후의 커팅 실패는 오류로 올리지 않음
        }
      } catch (RemoteException e) {
        // RemoteException from the proxy calls becomes sunmi_remote:<message> with the cause kept;
        // other exceptions pass through as they are.
        throw new IllegalStateException("sunmi_remote:" + e.getMessage(), e);
      } finally {
        try {
          // Unbinding runs on success, timeout and failure alike once bindService has returned
          // true.
          appContext.unbindService(callback);
        } catch (Exception ignored) {
          // unbind 실패는 무시
        }
      }
    } catch (Throwable thrown) {
      // Rethrows with the original type and no wrapping, so a caller sees, for example,
      // IllegalStateException("sunmi_print_timeout") or an InterruptedException from one of the
      // waits.
      throw sneakyThrow(thrown);
    }
  }

  /** ESC/POS 원본 바이트를 그대로 출력한다. */
  public static void printRawEscPos(Context context, byte[] data) {
    try {
      if (context == null) {
        throw new IllegalStateException("no_context");
      }
      if (!isAvailable(context)) {
        throw new IllegalStateException("sunmi_printer_unavailable");
      }
      if (data == null || data.length == 0) {
        throw new IllegalStateException("empty_print_data");
      }

      // Same handshake as printPlainText: the latches, the failure slot and the one-element holder
      // play the same roles.
      final CountDownLatch connected = new CountDownLatch(1);
      final CountDownLatch printDone = new CountDownLatch(1);
      final AtomicReference<Exception> fail = new AtomicReference<>();
      final SunmiPrinterService[] serviceHolder = new SunmiPrinterService[1];

      InnerPrinterCallback callback = new InnerPrinterCallback() {
        @Override
        public void onConnected(SunmiPrinterService s) {
          serviceHolder[0] = s;
          connected.countDown();
        }

        @Override
        public void onDisconnected() {
          // compareAndSet keeps a failure already recorded by a print callback instead of
          // replacing it with the disconnect.
          fail.compareAndSet(null, new IllegalStateException("sunmi_service_disconnected"));
          if (serviceHolder[0] == null) {
            connected.countDown();
          }
          printDone.countDown();
        }
      };

      boolean bound;
      try {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
          throw new InnerPrinterException("parameter must be not null!");
        }
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE);
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // Here an InnerPrinterException during bind is wrapped as sunmi_bind_failed with its
        // message. printPlainText lets it pass through unwrapped.
        bound = appContext.bindService(intent, callback, Context.BIND_AUTO_CREATE);
      } catch (InnerPrinterException err) {
        throw new IllegalStateException("sunmi_bind_failed:" + err.getMessage(), err);
      }
      if (!bound) {
        throw new IllegalStateException("sunmi_bind_failed");
      }

      try {
        if (!connected.await(10, TimeUnit.SECONDS)) {
          throw new IllegalStateException("sunmi_connect_timeout");
        }
        SunmiPrinterService service = serviceHolder[0];
        if (service == null) {
          Exception e1 = fail.get();
          throw e1 == null ? new IllegalStateException("sunmi_printer_unavailable") : e1;
        }

        try {
          // PrinterStateCheck.isPrinterReady must return true for the service before any data is
          // sent. An InnerPrinterException from it is reported as sunmi_printer_unavailable with its
          // message.
          if (!PrinterStateCheck.isPrinterReady(service)) {
            throw new IllegalStateException("sunmi_printer_unavailable");
          }
        } catch (InnerPrinterException err) {
          throw new IllegalStateException("sunmi_printer_unavailable:" + err.getMessage(), err);
        }

        // Unlike printPlainText, the bytes go out in one sendRawData call without buffering and
        // nothing follows them, so any feed or cut must come from the bytes themselves.
        SunmiPrinterServiceProxy proxy = (SunmiPrinterServiceProxy) service;
        proxy.printerInit();
        proxy.sendRawData(data, new InnerResultCallback() {
          @Override
          public void onPrintResult(int code, String msg) {
            if (code != 0) {
              fail.set(new IllegalStateException("sunmi_print_" + code + ":" + msg));
            }
            printDone.countDown();
          }

          @Override
          public void onRunResult(boolean isSuccess) {
            if (!isSuccess) {
              fail.set(new IllegalStateException("sunmi_print_failed"));
            }
            printDone.countDown();
          }

          @Override
          public void onReturnString(String result) {}

          @Override
          public void onRaiseException(int code, String msg) {
            fail.set(new IllegalStateException("sunmi_" + code + ":" + msg));
            printDone.countDown();
          }
        });

        if (!printDone.await(15, TimeUnit.SECONDS)) {
          throw new IllegalStateException("sunmi_print_timeout");
        }
        Exception err = fail.get();
        if (err != null) {
          throw err;
        }
      } catch (RemoteException e) {
        throw new IllegalStateException("sunmi_remote:" + e.getMessage(), e);
      } finally {
        try {
          // The application context is fetched again because the one used for binding is scoped to
          // the try block above; a null one skips the unbind through the ignored exception.
          Context appContext = context.getApplicationContext();
          if (appContext == null) {
            throw new InnerPrinterException("parameter must be not null!");
          }
          appContext.unbindService(callback);
        } catch (Exception ignored) {
          // ignore
        }
      }
    } catch (Throwable thrown) {
      // Same rethrow as printPlainText, so error codes reach the caller with their original
      // exception types.
      throw sneakyThrow(thrown);
    }
  }

  /** 체크 예외를 선언 없이 그대로 다시 던진다. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the throw passes any Throwable through without the
    // compiler demanding a throws clause; the RuntimeException return type only lets callers write
    // throw sneakyThrow(...).
    throw (T) thrown;
  }
}
