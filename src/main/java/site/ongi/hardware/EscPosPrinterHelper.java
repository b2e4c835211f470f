/*
 * Turns an HTML receipt into plain text and then into an ESC/POS byte stream, and sends any byte
 * stream to a printer over a TCP socket or over an RFCOMM socket to an already paired Bluetooth
 * device. htmlToEscPosBytes builds on htmlToPlainText. The two senders share only the constants
 * and the adapter lookup. Bluetooth problems surface as IOException with short code-like messages.
 */
package site.ongi.hardware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ESC/POS 영수증 프린터 — 네트워크(TCP)와 블루투스(SPP) 출력, HTML 영수증의 텍스트·바이트 변환.
 */
public final class EscPosPrinterHelper {
  private EscPosPrinterHelper() {}

  /** Serial Port Profile, the service that Bluetooth receipt printers offer. */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /** A dead printer fails after this many milliseconds rather than hanging. */
  private static final int CONNECT_TIMEOUT_MS = 5000;
  /** Korean ESC/POS printers take EUC-KR text. */
  private static final Charset PRINTER_CHARSET = Charset.forName("EUC-KR");
  private static final byte[] INIT = { 0x1B, 0x40 };
  private static final byte[] FEED_AND_CUT = { '\n', '\n', '\n', '\n', 0x1D, 0x56, 0x01 };
  /**
   * Matches decimal or hexadecimal character references. Group 1 holds decimal digits and group 2
   * hex digits, so in each match exactly one of them is non-null.
   */
  private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(?:(\\d+)|[xX]([0-9a-fA-F]+));");

  public static void printTcp(String host, int port, byte[] data) throws IOException {
    try (Socket socket = new Socket()) {
      // The timeout bounds only the connect, not the write. Try-with-resources closes the socket
      // even when writing throws.
      socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
      OutputStream out = socket.getOutputStream();
      out.write(data);
      out.flush();
    }
  }

  public static void printBluetooth(Context context, String address, byte[] data) throws IOException {
    BluetoothAdapter adapter = adapter(context);
    if (adapter == null) {
      throw new IOException("bluetooth_unavailable");
    }
    if (address == null || address.trim().isEmpty()) {
      throw new IOException("bluetooth_printer_address_missing");
    }
    BluetoothDevice device = null;
    // Only bonded devices are searched and nothing is discovered, so the printer must be paired
    // first. If several addresses matched, the last one would win.
    for (BluetoothDevice paired : adapter.getBondedDevices()) {
      // The address is trimmed and compared ignoring case, so " aa:bb…" finds "AA:BB…".
      if (paired.getAddress().equalsIgnoreCase(address.trim())) {
        device = paired;
      }
    }
    if (device == null) {
      throw new IOException("bluetooth_printer_not_paired:" + address);
    }
    try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID)) {
      // connect() blocks until the link is up or fails, and no timeout is set here.
      socket.connect();
      OutputStream out = socket.getOutputStream();
      out.write(data);
      out.flush();
    }
  }

  /** Paired devices as {name, address}; empty where Bluetooth is absent or off. */
  public static JSArray listPairedPrinters(Context context) {
    JSArray printers = new JSArray();
    BluetoothAdapter adapter = adapter(context);
    // A disabled adapter gives an empty list here, while printBluetooth only checks that an
    // adapter exists.
    if (adapter == null || !adapter.isEnabled()) {
      return printers;
    }
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      JSObject printer = new JSObject();
      printer.put("name", device.getName());
      printer.put("address", device.getAddress());
      printers.put(printer);
    }
    return printers;
  }

  private static BluetoothAdapter adapter(Context context) {
    BluetoothManager manager = context.getSystemService(BluetoothManager.class);
    return manager != null ? manager.getAdapter() : null;
  }

  /** The receipt's text: line breaks where the HTML breaks lines or ends a block. */
  public static String htmlToPlainText(String html) {
    if (html == null) {
      return "";
    }
    // Order matters. Head, style and script blocks go first so their text never prints. Whitespace
    // is collapsed before break tags become newlines, so source newlines vanish but breaks stay.
    // Example: "<p>A</p>\n<p>B</p>" becomes "<p>A</p> <p>B</p>", then "<p>A\n <p>B\n", then "A\n
    // B\n", then "A\nB\n", and finally trims to "A\nB".
    String text = html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1\\s*>", "")
        .replaceAll("\\s+", " ")
        .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|h[1-6])\\s*>", "\n")
        .replaceAll("<[^>]*>", "")
        .replaceAll(" *\n *", "\n");
    Matcher numeric = NUMERIC_ENTITY.matcher(text);
    StringBuilder decoded = new StringBuilder();
    while (numeric.find()) {
      int codePoint = numeric.group(1) != null
          ? Integer.parseInt(numeric.group(1)) : Integer.parseInt(numeric.group(2), 16);
      // quoteReplacement keeps a decoded '$' or '\' from being read as a group reference by
      // appendReplacement.
      numeric.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
    }
    numeric.appendTail(decoded);
    // Named entities are handled after numeric ones. &amp; goes last, so "&amp;lt;" ends as "&lt;"
    // rather than "<".
    return decoded.toString()
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&amp;", "&")
        .trim();
  }

  /** ESC @, the receipt's text in EUC-KR, a few line feeds and a cut (GS V). */
  public static byte[] htmlToEscPosBytes(String html) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(INIT);
    // String.getBytes replaces characters the charset cannot encode with its replacement bytes
    // rather than throwing.
    out.writeBytes(htmlToPlainText(html).getBytes(PRINTER_CHARSET));
    out.writeBytes(FEED_AND_CUT);
    return out.toByteArray();
  }
}
