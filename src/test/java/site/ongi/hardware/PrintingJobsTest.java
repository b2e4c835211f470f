/*
 * Drives the printing plug-in through the activity with JSON payloads and checks what each kind of
 * printer receives. A loopback ServerSocket plays the network printer, Robolectric's shadow RFCOMM
 * socket plays a paired Bluetooth printer, and SunmiPrinterServiceStandIn plays the built-in Sunmi
 * printer. Each test gets a fresh activity and a server socket on a free port, which is closed
 * after the test. The escPos helper builds the expected initialise, text, feed and cut framing, so
 * assertions compare whole byte arrays. The tests also fix the order in which a printer is chosen,
 * the error strings for bad input or missing printers, and the permission flow for listing
 * Bluetooth printers.
 */
package site.ongi.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.ongi.hardware.Device.assertAnswer;
import static site.ongi.hardware.Device.call;
import static site.ongi.hardware.Device.received;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import woyou.aidlservice.jiuiv5.SunmiPrinterServiceStandIn;

/** Receipt printing to network, Bluetooth and Sunmi printers, test prints and the printer list. */
@RunWith(RobolectricTestRunner.class)
public class PrintingJobsTest {
  /**
   * The text the test-print path is expected to produce, both as ESC/POS bytes and as Sunmi text.
   */
  private static final String TEST_SLIP = "ON:GI POS\n테스트 출력";
  private MainActivity activity;
  private ServerSocket printer;

  @Before
  public void start() throws Exception {
    activity = Device.start();
    // Port 0 lets the system pick a free port, and binding to loopback keeps the fake printer
    // local; the backlog of 5 leaves room for the several connections one test can make.
    printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
  }

  @org.junit.After
  public void stop() throws Exception {
    // One test closes the socket itself; closing an already closed ServerSocket has no effect, so
    // this step stays harmless there.
    printer.close();
  }

  private String network() {
    // Reads the port on each call, so the payload always points at this test's socket.
    return "{'host':'127.0.0.1','port':" + printer.getLocalPort() + "}";
  }

  /** What a Korean ESC/POS printer gets for the text: initialise, EUC-KR text, feed, cut. */
  private static byte[] escPos(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // ESC @ resets the printer before the text.
    out.writeBytes(new byte[] { 0x1B, 0x40 });
    // Hangul is encoded as EUC-KR, so each syllable becomes two bytes rather than UTF-8's three.
    out.writeBytes(text.getBytes(Charset.forName("EUC-KR")));
    // Four line feeds move the text past the cutter, and GS V 1 asks for a partial cut.
    out.writeBytes(new byte[] { '\n', '\n', '\n', '\n', 0x1D, 0x56, 0x01 });
    return out.toByteArray();
  }

  private BluetoothDevice pairedPrinter() {
    BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    // The address must match the one the tests pass in their payloads, and the name is what the
    // listing test expects back.
    BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(device).setName("SPP-R200");
    shadowOf(adapter).setBondedDevices(Set.of(device));
    // The adapter is switched on as well as holding the bond, so the device counts as a usable
    // paired printer.
    shadowOf(adapter).setEnabled(true);
    return device;
  }

  private static byte[] receivedOverBluetooth(BluetoothDevice device) throws Exception {
    // The UUID is the standard Serial Port Profile UUID; the shadow socket's sink holds whatever
    // the plug-in wrote to that socket.
    InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
    // available() counts only the bytes already written, so this must run after the print call has
    // returned.
    return sink.readNBytes(sink.available());
  }

  @Test
  public void orderSlipReachesTheNetworkPrinterAsEscPosText() throws Exception {
    // Head, title, style and script content must not print. Runs of whitespace collapse ("주문  번호\n
    // 12" becomes "주문 번호 12"), blocks and <br/> end lines, and entities decode: &amp; to &,
    // &lt;3&gt; to <3>, &#65;&#x42; to AB.
    String html = "<html><head><title>x</title><style>p{}</style></head><body><script>var a=1;</script>"
        + "<h3>주문  번호\n 12</h3><table><tr><td>아메리카노</td><td>&nbsp;x2</td></tr></table>"
        + "<div>A &amp; B &lt;3&gt; &quot;C&quot; &#65;&#x42;</div>합계<br/>9,000원</body></html>";
    assertAnswer("{'success':true}", call(activity, "printOrderSlip", "{'html':'" + html + "','network':" + network() + "}"));
    assertArrayEquals(escPos("주문 번호 12\n아메리카노 x2\nA & B <3> \"C\" AB\n합계\n9,000원"), received(printer));
  }

  @Test
  public void escPosDataIsSentAsGivenAndFailuresComeBackAsErrors() throws Exception {
    // Bytes given as base-64 are sent unchanged and take the place of the html text.
    byte[] raw = { 0x1B, 0x40, 'h', 'i', 0x1D, 0x56, 0x00 };
    String base64 = Base64.encodeToString(raw, Base64.NO_WRAP);
    assertAnswer("{'success':true}", call(activity, "printOrderSlip",
        "{'html':'<p>x</p>','escPosDataBase64':'" + base64 + "','network':" + network() + "}"));
    assertArrayEquals(raw, received(printer));
    // "A" is a single base-64 character, too short to decode, so the call fails with this error.
    assertAnswer("{'success':false,'error':'bad base-64'}", call(activity, "printOrderSlip",
        "{'escPosDataBase64':'A','network':" + network() + "}"));
    // Once the socket is closed, the same port refuses connections. The check uses only the start
    // of the message because the rest can vary.
    int closedPort = printer.getLocalPort();
    printer.close();
    String refused = call(activity, "printOrderSlip", "{'html':'<p>x</p>','network':{'host':'127.0.0.1','port':"
        + closedPort + "}}").getResult().toString();
    assertTrue(refused, refused.startsWith("{\"success\":false,\"error\":\"Connection refused"));
  }

  @Test
  public void printerIsChosenInTheGivenOrder() throws Exception {
    // With no payload target, no Sunmi service and no stored printer, the call fails.
    assertAnswer("{'success':false,'error':'no_printer_configured'}",
        call(activity, "printOrderSlip", "{'html':'<p>x</p>'}"));
    SunmiPrinterServiceStandIn sunmi = Device.installSunmiService();
    call(activity, "printOrderSlip", "{'html':'<p>내장</p>'}");
    assertEquals("내장\n", sunmi.getPrintedText());
    // A stored Bluetooth printer that is not paired here. The next call's network target still
    // wins, showing that a target in the payload beats stored printers and Sunmi.
    call(activity, "hardwareAddBluetoothPrinter", "{'address':'00:11:22:33:44:55'}");
    call(activity, "printOrderSlip", "{'html':'<p>네트워크</p>','network':{'host':'127.0.0.1','port':"
        + printer.getLocalPort() + "}}");
    assertArrayEquals(escPos("네트워크"), received(printer));
    // A stored network printer is then chosen over the stored Bluetooth printer and Sunmi. The
    // unchanged Sunmi text shows that neither later job went there.
    call(activity, "hardwareAddNetworkPrinter", network());
    call(activity, "printOrderSlip", "{'html':'<p>저장된 프린터</p>'}");
    assertArrayEquals(escPos("저장된 프린터"), received(printer));
    assertEquals("내장\n", sunmi.getPrintedText());
  }

  @Test
  public void orderSlipAndTestPrintReachAPairedBluetoothPrinter() throws Exception {
    BluetoothDevice device = pairedPrinter();
    // An unpaired address is rejected, and the address is appended to the error code.
    assertAnswer("{'success':false,'error':'bluetooth_printer_not_paired:66:77:88:99:AA:BB'}",
        call(activity, "printOrderSlip", "{'html':'<p>x</p>','bluetooth':{'address':'66:77:88:99:AA:BB'}}"));
    assertAnswer("{'success':true}",
        call(activity, "hardwareTestPrint", "{'type':'bluetooth','bluetoothAddress':'00:11:22:33:44:55'}"));
    assertArrayEquals(escPos(TEST_SLIP), receivedOverBluetooth(device));
  }

  @Test
  public void testPrintGoesToTheNetworkPrinterOrTheSunmiPrinter() throws Exception {
    // Without a type, the host and port alone send the test slip to the network printer.
    assertAnswer("{'success':true}", call(activity, "hardwareTestPrint",
        "{'host':'127.0.0.1','port':" + printer.getLocalPort() + "}"));
    assertArrayEquals(escPos(TEST_SLIP), received(printer));
    assertAnswer("{'success':false,'error':'sunmi_printer_unavailable'}",
        call(activity, "hardwareTestPrint", "{'type':'sunmi'}"));
    SunmiPrinterServiceStandIn sunmi = Device.installSunmiService();
    // A break and a space leave nothing to print, so even an available Sunmi printer gets no job.
    assertAnswer("{'success':false,'error':'empty_print_data'}",
        call(activity, "printOrderSlip", "{'html':'<br> ','useSunmi':true}"));
    assertAnswer("{'success':true}", call(activity, "hardwareTestPrint", "{'type':'sunmi'}"));
    // Sunmi gets the slip as text plus a newline, with four line feeds and one cut, the same
    // framing escPos puts into bytes.
    assertEquals(TEST_SLIP + "\n", sunmi.getPrintedText());
    assertEquals(4, sunmi.getLineFeeds());
    assertEquals(1, sunmi.getCuts());
  }

  @Test
  public void sunmiPrinterIsFoundAndTakesRawEscPos() throws Exception {
    assertAnswer("{'available':false}", call(activity, "getSunmiPrinterAvailable", "{}"));
    SunmiPrinterServiceStandIn sunmi = Device.installSunmiService();
    assertAnswer("{'available':true}", call(activity, "getSunmiPrinterAvailable", "{}"));
    byte[] raw = { 0x1B, 0x40, 'x', '\n' };
    // The call runs on a worker thread. The loop keeps idling the main looper while the worker is
    // alive, so work posted there, such as a service connection callback, can run even if
    // printRawEscPos blocks waiting for it.
    Thread worker = new Thread(() -> SunmiInnerPrinterHelper.printRawEscPos(activity, raw));
    worker.start();
    while (worker.isAlive()) {
      shadowOf(android.os.Looper.getMainLooper()).idle();
      worker.join(5);
    }
    assertArrayEquals(raw, sunmi.getRawBytes());
  }

  @Test
  public void bluetoothPrintersAreListedOnceTheUserAllowsIt() throws Exception {
    pairedPrinter();
    // The request is sent before the permission is answered, then awaited. A denial gives an empty
    // list flagged permissionDenied, and a grant lists the paired device.
    var list = Device.send(activity, "getBluetoothPrinters", "{}");
    Device.answerPermission(activity, false);
    assertAnswer("{'devices':[],'permissionDenied':true}", Device.await(list));
    list = Device.send(activity, "getBluetoothPrinters", "{}");
    Device.answerPermission(activity, true);
    assertAnswer("{'devices':[{'name':'SPP-R200','address':'00:11:22:33:44:55'}]}", Device.await(list));
  }
}
