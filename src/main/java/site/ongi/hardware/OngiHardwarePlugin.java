/*
 * Bridges the web layer of a Capacitor app to Android hardware. It covers kiosk lock task, a
 * second-screen presentation, order notifications, Korean text-to-speech, receipt printing and
 * card payment through one of two vendor paths. Vendor choice, the ksnet URL and printer targets
 * live in fields that load() reads from one private SharedPreferences file. The setter methods
 * update both the fields and the file, so later calls in the same session see new values at once.
 * Blocking work runs on a shared four-thread pool and resolves on the UI thread. The witpay
 * operations launch another app and resolve in the matching @ActivityCallback method.
 */
package site.ongi.hardware;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ON:GI POS Android 네이티브 하드웨어 Capacitor 브리지.
 */
@CapacitorPlugin(
    name = "OngiHardware",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "bluetoothScan", strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class OngiHardwarePlugin extends Plugin {

    // Name of the single preferences file behind every stored setting here: vendor, ksnet URL,
    // printers, witpay TID data and the setup flag.
    private static final String PREFS = "ongi_pos_android";
    // The same id is used to create the channel and to build each notification on Android O and
    // later, so the two must stay equal.
    private static final String CHANNEL_ID = "ongi_pos_orders";
    // Static, so it is shared by every instance of the plugin; at most four blocking jobs
    // (payment, printing, Bluetooth listing) run at once and the rest wait in its queue.
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    // Created in load(); every kiosk and presentation method assumes load() has already run.
    private KioskLockTaskHelper kioskHelper;
    private PresentationDisplayHelper presentationHelper;
    private TextToSpeech tts;

    // These defaults match the fallbacks load() passes to SharedPreferences, so a fresh install
    // behaves the same before and after load().
    private String activeVendor = "ksnet";
    private String ksnetBaseUrl = "";
    private String networkPrinterHost = "";
    private int networkPrinterPort = 9100;
    private String bluetoothPrinterAddress = "";

    @Override
    public void load() {
        super.load();
        // Both helpers are given the host activity as it is at load time.
        kioskHelper = new KioskLockTaskHelper(getActivity());
        presentationHelper = new PresentationDisplayHelper(getActivity());
        // Each stored value replaces its field default; a key never written returns the same
        // default as the field declaration.
        SharedPreferences prefs = prefs();
        activeVendor = prefs.getString("terminal_vendor", "ksnet");
        ksnetBaseUrl = prefs.getString("ksnet_base_url", "");
        networkPrinterHost = prefs.getString("network_printer_host", "");
        networkPrinterPort = prefs.getInt("network_printer_port", 9100);
        bluetoothPrinterAddress = prefs.getString("bluetooth_printer_address", "");
        // The engine starts asynchronously, and the listener reads the field tts, which is
        // assigned once the constructor returns. Korean is set only when start-up reports SUCCESS;
        // otherwise the engine keeps its own default language.
        tts = new TextToSpeech(getContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.KOREAN);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // The speech engine is a bound service: release it with the activity.
        if (tts != null) {
            tts.shutdown();
        }
    }

    // Looked up on each use rather than cached in a field; Android returns the same preferences
    // instance for the same name within a process.
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean isWitpayVendor() {
        // Case-insensitive, so "WITPAY" also matches; any other value, including unknown or empty
        // strings, takes the ksnet paths.
        return "witpay".equalsIgnoreCase(activeVendor);
    }

    private static String trimOrEmpty(String value) {
        // Turns a missing argument into "" so callers can test isEmpty() without a null check.
        return value == null ? "" : value.trim();
    }

    // ── 키오스크 Lock Task ──

    @PluginMethod
    public void kioskOpen(PluginCall call) {
        // Same behaviour as enterKioskLockTask; the call is resolved there.
        enterKioskLockTask(call);
    }

    @PluginMethod
    public void kioskClose(PluginCall call) {
        // Same behaviour as exitKioskLockTask; the call is resolved there.
        exitKioskLockTask(call);
    }

    @PluginMethod
    public void enterKioskLockTask(PluginCall call) {
        // A failure still resolves, with ok=false and error "lock_task_failed", instead of
        // rejecting, so the JS side must read ok.
        boolean ok = kioskHelper.enterLockTask();
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        if (!ok) {
            ret.put("error", "lock_task_failed");
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void exitKioskLockTask(PluginCall call) {
        // Always reports ok=true; the helper's outcome is not checked.
        kioskHelper.exitLockTask();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // ── 외부 디스플레이 ──

    @PluginMethod
    public void openPresentationDisplay(PluginCall call) {
        // Without a route argument the external display opens "/qr-display".
        String route = call.getString("route", "/qr-display");
        // A false result from show() resolves with error "no_external_display" rather than
        // rejecting.
        boolean ok = presentationHelper.show(route);
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        if (!ok) {
            ret.put("error", "no_external_display");
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void closePresentationDisplay(PluginCall call) {
        presentationHelper.dismiss();
        // The presentationClosed event fires on every call, even if nothing was showing, and
        // before the call itself resolves.
        notifyListeners("presentationClosed", new JSObject());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // ── 알림 ──

    private void ensureNotificationChannel() {
        // Notification channels exist only from Android O (API 26); on older versions the builder
        // below is created without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created at IMPORTANCE_HIGH. Recreating an existing channel keeps any
            // importance the user has since changed.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "주문 알림", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = getContext().getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @PluginMethod
    public void showNotification(PluginCall call) {
        // Missing title or body arguments fall back to "ON:GI POS" and "".
        String title = call.getString("title", "ON:GI POS");
        CharSequence titleText = title;
        String body = call.getString("body", "");
        CharSequence bodyText = body;
        // Runs before the permission check, so the channel exists even when the call is parked to
        // wait for permission.
        ensureNotificationChannel();

        int sdk = Build.VERSION.SDK_INT;
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). The call is
        // saved; once the user allows it, notificationPermCallback runs showNotification again.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            int perm = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                requestPermissionForAlias("notifications", call, "notificationPermCallback");
                call.save();
                return;
            }
        }

        Context context = getContext();
        // 빌더에 넘길 기본값을 담는 템플릿 알림
        Notification template = new Notification();
        // Fields left unset on the template keep Notification's own defaults (null content view,
        // ticker, vibrate pattern, sound, 0 for LED values). This is why many builder setters
        // below receive nulls and zeros.
        template.when = System.currentTimeMillis();
        template.audioStreamType = Notification.STREAM_DEFAULT;
        template.icon = android.R.drawable.ic_dialog_info;
        // 제목·본문은 최대 5120자로 자름
        if (titleText != null && title.length() > 5120) {
            // Example: a 6000-character title is cut to its first 5120 characters; titles of 5120
            // or fewer are passed through unchanged.
            titleText = title.subSequence(0, 5120);
        }
        if (bodyText != null && body.length() > 5120) {
            bodyText = body.subSequence(0, 5120);
        }
        // This is the only flag set, so setAutoCancel below gets true while setOngoing,
        // setOnlyAlertOnce and the full-screen flag all get false.
        template.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // The millisecond clock is cut to 32 bits, giving each notification its own id so they
        // stack in the shade. Two calls in the same millisecond share an id, and the second
        // replaces the first.
        int notificationId = (int) System.currentTimeMillis();

        Notification.Builder builder;
        if (sdk >= Build.VERSION_CODES.O) {
            // The two-argument constructor ties the notification to CHANNEL_ID, which
            // ensureNotificationChannel has just created.
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setWhen(template.when)
            .setSmallIcon(template.icon, template.iconLevel)
            .setContent(template.contentView)
            .setTicker(template.tickerText, null)
            .setVibrate(template.vibrate)
            .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
            .setOngoing((template.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((template.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((template.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(template.defaults)
            .setContentTitle(titleText)
            .setContentText(bodyText)
            .setContentInfo(null)
            .setContentIntent(null)
            .setDeleteIntent(template.deleteIntent)
            .setFullScreenIntent(null, (template.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
            .setNumber(0)
            .setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        // From Android O on, the channel's importance decides instead of the priority.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_HIGH);
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(0);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(template.sound, template.audioAttributes);
        builder.setExtras(null);
        builder.setRemoteInputHistory((CharSequence[]) null);
        if (sdk >= Build.VERSION_CODES.O) {
            // These setters exist only from API 26 and would fail on older devices, so they stay
            // inside the version check.
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
            builder.setSettingsText(null);
            builder.setShortcutId(null);
            builder.setTimeoutAfter(0);
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // 채널이 있으면 소리·진동·LED는 채널 설정을 따름
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        // Both setters were added in API 29 (Q), hence the separate guard.
        if (sdk >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        Notification notification = builder.build();
        // NotificationManagerCompat hands a side-channel notification to its side channel and
        // cancels the system copy; any other goes to the system shade.
        notificationManager.notify(notificationId, notification);
        // notify() gives no delivery result, so ok=true only means the notification was handed to
        // the manager.
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PermissionCallback
    private void notificationPermCallback(PluginCall call) {
        // A denial resolves ok=false with permissionDenied=true rather than asking again. Once
        // granted, this re-enters showNotification, which now passes its permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("permissionDenied", true);
            call.resolve(ret);
            return;
        }
        // Calls the plugin method directly with the saved call; that call resolves as usual at the
        // end of showNotification.
        showNotification(call);
    }

    // ── TTS ──

    @PluginMethod
    public void speakText(PluginCall call) {
        String text = call.getString("text", "");
        // Empty text, or an engine not yet created, skips speaking but still resolves ok=true.
        if (tts != null && !text.isEmpty()) {
            // QUEUE_FLUSH drops whatever is being spoken or queued, so each new utterance cuts off
            // the last one; the fixed id "ongi-pos" is shared by every utterance.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ongi-pos");
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // ── 하드웨어 설정 ──

    @PluginMethod
    public void hardwareSetVendor(PluginCall call) {
        // Stored as given, without checks or normalising; isWitpayVendor() alone decides routing,
        // so any value but "witpay" in any case acts as ksnet.
        activeVendor = call.getString("vendor", "ksnet");
        prefs().edit().putString("terminal_vendor", activeVendor).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareSetKsnetUrl(PluginCall call) {
        // The field is read by hardwarePaymentApprove's background task when it runs, so a new URL
        // takes effect on the next payment without a reload.
        ksnetBaseUrl = call.getString("url", "");
        prefs().edit().putString("ksnet_base_url", ksnetBaseUrl).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareAddNetworkPrinter(PluginCall call) {
        // Missing host gives "" and missing port gives 9100. The fields change at once; apply()
        // writes them to disk in the background.
        networkPrinterHost = call.getString("host", "");
        networkPrinterPort = call.getInt("port", 9100);
        prefs().edit()
            .putString("network_printer_host", networkPrinterHost)
            .putInt("network_printer_port", networkPrinterPort)
            .apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareAddBluetoothPrinter(PluginCall call) {
        // An empty address leaves Bluetooth out of printOrderSlip's stored-target fallback.
        bluetoothPrinterAddress = call.getString("address", "");
        prefs().edit().putString("bluetooth_printer_address", bluetoothPrinterAddress).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareHealthCheck(PluginCall call) {
        // Always holds two entries, "payment" then "printer", each as {kind, ok, message} built by
        // healthItem.
        JSArray checks = new JSArray();
        try {
            if (isWitpayVendor()) {
                // The witpay check takes the preferences as well as the context; the ksnet branch
                // below checks with the context alone and always reports the same fixed message.
                boolean witpayOk = WitpayVanBridge.isAvailable(getContext(), prefs());
                checks.put(healthItem("payment", witpayOk,
                    witpayOk ? "WITPAY 결제앱 연결됨" : "WITPAY 결제앱이 설치되어 있지 않습니다"));
            } else {
                checks.put(healthItem("payment", KsnetVanBridge.isAvailable(getContext()), "KSNET Android VAN"));
            }
            boolean sunmi = SunmiInnerPrinterHelper.isAvailable(getContext());
            // Any one source makes the printer ok. The message prefers "sunmi_internal", then
            // "configured", then "not_configured". Example: no built-in printer and only a
            // Bluetooth address stored gives ok=true, "configured".
            boolean printerOk = sunmi || !networkPrinterHost.isEmpty() || !bluetoothPrinterAddress.isEmpty();
            checks.put(healthItem("printer", printerOk, sunmi ? "sunmi_internal" : printerOk ? "configured" : "not_configured"));
        } catch (JSONException e) {
            call.reject(e.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("checks", checks);
        call.resolve(ret);
        // The same object that resolved the call is also broadcast as a hardwareHealthStatus event
        // to every listener.
        notifyListeners("hardwareHealthStatus", ret);
    }

    private JSObject healthItem(String kind, boolean ok, String message) throws JSONException {
        JSObject o = new JSObject();
        o.put("kind", kind);
        o.put("ok", ok);
        o.put("message", message);
        return o;
    }

    // ── 결제 VAN ──

    @PluginMethod
    public void hardwarePaymentApprove(PluginCall call) {
        // The witpay path resolves later through witpayPaymentResult, not through the thread pool
        // below.
        if (isWitpayVendor()) {
            witpayApprove(call);
            return;
        }
        // Arguments are read on the calling thread. activeVendor and ksnetBaseUrl are read only
        // when the task runs, so a setter call in between changes which settings this payment
        // uses.
        int amount = call.getInt("amount", 0);
        String orderCode = call.getString("orderCode", "");
        EXECUTOR.execute(() -> {
            // approve() blocks, so it runs on the shared pool; its result is passed to the UI
            // thread for resolving.
            KsnetVanBridge.ApprovalResult result = KsnetVanBridge.approve(
                getContext(), activeVendor, amount, orderCode, ksnetBaseUrl);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Only non-null fields of the result are copied, so absent values are missing
                    // keys in JS, not nulls.
                    JSObject ret = new JSObject();
                    ret.put("success", result.success);
                    if (result.approvalNo != null) {
                        ret.put("approvalNo", result.approvalNo);
                    }
                    if (result.authNo != null) {
                        ret.put("authNo", result.authNo);
                    }
                    if (result.cardNoMasked != null) {
                        ret.put("cardNoMasked", result.cardNoMasked);
                    }
                    if (result.errorMessage != null) {
                        ret.put("errorMessage", result.errorMessage);
                    }
                    call.resolve(ret);
                });
            }
        });
    }

    @PluginMethod
    public void hardwarePaymentCancel(PluginCall call) {
        if (isWitpayVendor()) {
            witpayCancel(call);
            return;
        }
        // The whole argument object is forwarded, so KsnetVanBridge.cancel decides which keys it
        // needs.
        JSObject options = call.getData();
        EXECUTOR.execute(() -> {
            KsnetVanBridge.CancelResult result = KsnetVanBridge.cancel(getContext(), activeVendor, options);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    JSObject ret = new JSObject();
                    ret.put("success", result.success);
                    if (result.errorMessage != null) {
                        ret.put("errorMessage", result.errorMessage);
                    }
                    call.resolve(ret);
                });
            }
        });
    }

    // ── WITPAY VAN ──

    @PluginMethod
    public void hardwareSetWitpayConfig(PluginCall call) {
        // Only keys present in the call are written; any setting left out keeps its stored value.
        SharedPreferences.Editor editor = prefs().edit();
        String van = call.getString("van");
        if (van != null) {
            // Any van value other than "koces" (any case) is stored as "kpn".
            editor.putString("witpay_van", "koces".equalsIgnoreCase(van) ? "koces" : "kpn");
        }
        String tid = call.getString("tid");
        // A blank or whitespace TID is ignored rather than clearing the stored one.
        if (tid != null && !tid.trim().isEmpty()) {
            editor.putString("witpay_tid", tid.trim());
        }
        String tidType = call.getString("tidType");
        if (tidType != null) {
            // Only "PG" (any case, trimmed) is kept as PG; every other value becomes "VAN".
            editor.putString("witpay_tid_type", "PG".equalsIgnoreCase(tidType.trim()) ? "PG" : "VAN");
        }
        String regNo = call.getString("regNo");
        if (regNo != null) {
            // Non-digits are stripped, so "123-45-67890" is stored as "1234567890".
            editor.putString("witpay_reg_no", regNo.replaceAll("\\D", ""));
        }
        Boolean testServer = call.getBoolean("isTestServer");
        if (testServer != null) {
            editor.putBoolean("witpay_test_server", testServer);
        }
        editor.apply();
        // Runs after apply(), whose new values are already visible in memory, so the sync reads
        // the settings just written.
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    private void witpayApprove(PluginCall call) {
        int amount = call.getInt("amount", 0);
        // Zero, negative or missing amounts fail here without launching the payment app.
        if (amount <= 0) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "결제 금액이 유효하지 않습니다.");
            call.resolve(ret);
            return;
        }
        String orderCode = call.getString("orderCode", "");
        // Missing installMonth passes 0 to the approval intent.
        int installMonth = call.getInt("installMonth", 0);
        Intent intent = WitpayVanBridge.buildApprovalIntent(prefs(), amount, orderCode, installMonth);
        try {
            // The result arrives in witpayPaymentResult. If no activity can take the intent, the
            // exception is caught below and the call resolves success=false instead of rejecting.
            startActivityForResult(call, intent, "witpayPaymentResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 결제앱이 설치되어 있지 않습니다. 결제앱을 설치한 뒤 다시 시도해 주세요.");
            call.resolve(ret);
        }
    }

    private void witpayCancel(PluginCall call) {
        // Brings the stored van setting in line with the installed app before the revoke intent is
        // built from the preferences.
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        JSONObject options = call.getData();
        long amount = options.optLong("amount", 0L);
        // authNo wins over approvalNo. Example: {authNo:" ", approvalNo:"A1"} trims authNo to "",
        // then uses "A1".
        String approvalNo = options.optString("authNo", "").trim();
        if (approvalNo.isEmpty()) {
            approvalNo = options.optString("approvalNo", "").trim();
        }
        // Both a positive amount and an approval number are required; either missing resolves
        // success=false without launching the app.
        if (amount <= 0 || approvalNo.isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "취소에 필요한 금액·승인번호가 없습니다.");
            call.resolve(ret);
            return;
        }
        // originalDate is preferred and approvalDate is its fallback; normalizeApprovalDate
        // receives "" when neither is given.
        String approvalDate = WitpayVanBridge.normalizeApprovalDate(
            options.optString("originalDate", options.optString("approvalDate", "")));
        int installMonth = options.optInt("installMonth", 0);
        Intent intent = WitpayVanBridge.buildRevokeIntent(prefs(), amount, approvalNo, approvalDate, installMonth);
        try {
            startActivityForResult(call, intent, "witpayPaymentResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 결제앱이 설치되어 있지 않습니다. 결제앱을 설치한 뒤 다시 시도해 주세요.");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void hardwareWitpayPrint(PluginCall call) {
        String message = call.getString("message", "");
        // Blank or whitespace-only text resolves success=false before the printer app is launched.
        if (message == null || message.trim().isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "출력할 내용이 없습니다.");
            call.resolve(ret);
            return;
        }
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        Intent intent = WitpayVanBridge.buildPrintIntent(prefs(), message);
        try {
            // Handled in witpayPrintResult, which maps the app's response codes to messages.
            startActivityForResult(call, intent, "witpayPrintResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 프린터를 실행할 수 없습니다. 결제앱 설치 상태를 확인해 주세요.");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void witpayCheckInstalled(PluginCall call) {
        // Takes the preferences as well as the context, so the answer follows the stored witpay
        // settings.
        boolean installed = WitpayVanBridge.isAvailable(getContext(), prefs());
        JSObject ret = new JSObject();
        ret.put("installed", installed);
        call.resolve(ret);
    }

    @PluginMethod
    public void witpayOpenInstall(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Tries the store app first; if that launch throws, it falls back to the web store
            // page, and only when both fail does it resolve ok=false.
            getContext().startActivity(WitpayVanBridge.buildMarketIntent(prefs()));
            ret.put("ok", true);
        } catch (Exception marketErr) {
            try {
                getContext().startActivity(WitpayVanBridge.buildMarketWebIntent(prefs()));
                ret.put("ok", true);
            } catch (Exception webErr) {
                ret.put("ok", false);
                ret.put("error", "스토어를 열 수 없습니다. 관리자에게 WITPAY 결제앱 설치를 요청해 주세요.");
            }
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void witpayOpenTidManager(PluginCall call) {
        // Synced first so scheme() below builds the URI for the app that is actually installed.
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        // Builds a view intent for the path "manage-tid" under the current witpay scheme.
        Uri uri = Uri.parse(WitpayVanBridge.scheme(prefs()) + "://manage-tid");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // BROWSABLE plus DEFAULT lets the intent reach an activity that takes the scheme from a
        // view link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivityForResult(call, intent, "witpayManageTidResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "WITPAY 결제앱을 실행할 수 없습니다. 결제앱 설치 상태를 확인해 주세요.");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void witpayDownloadTid(PluginCall call) {
        // Call arguments win; blank ones fall back to stored values. The argument is "type" here,
        // not "tidType" as in hardwareSetWitpayConfig. regNo has non-digits stripped only when it
        // comes from the call.
        String tid = trimOrEmpty(call.getString("tid"));
        String regNo = trimOrEmpty(call.getString("regNo")).replaceAll("\\D", "");
        String tidType = trimOrEmpty(call.getString("type"));
        if (tid.isEmpty()) {
            tid = prefs().getString("witpay_tid", "");
        }
        if (regNo.isEmpty()) {
            regNo = prefs().getString("witpay_reg_no", "");
        }
        if (tidType.isEmpty()) {
            tidType = prefs().getString("witpay_tid_type", "VAN");
        }
        // When both are missing the TID message is shown, because it is checked first.
        if (tid == null || tid.trim().isEmpty() || regNo == null || regNo.trim().isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put(
                "errorMessage",
                tid == null || tid.trim().isEmpty()
                    ? "TID가 설정되어 있지 않습니다. 관리자에게 TID 등록을 요청해 주세요."
                    : "사업자등록번호(regNo)가 없습니다. 설정에서 사업자등록번호를 입력해 주세요."
            );
            call.resolve(ret);
            return;
        }
        // The values are stored before the app is launched, so they persist even if the launch or
        // the download then fails.
        prefs()
            .edit()
            .putString("witpay_tid", tid.trim())
            .putString("witpay_reg_no", regNo.trim())
            .putString("witpay_tid_type", "PG".equalsIgnoreCase(tidType.trim()) ? "PG" : "VAN")
            .apply();
        // Synced after the new values are stored so the download intent is built against the
        // current app and settings.
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        Intent intent = WitpayVanBridge.buildDownloadIntent(prefs(), tid, regNo, tidType);
        try {
            startActivityForResult(call, intent, "witpayTidSchemeResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 결제앱을 실행할 수 없습니다. 결제앱 설치 상태를 확인해 주세요.");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void witpaySetActiveTid(PluginCall call) {
        // Uses the same argument and stored-value fallback as witpayDownloadTid, but nothing is
        // written back to the preferences.
        String tid = trimOrEmpty(call.getString("tid"));
        String regNo = trimOrEmpty(call.getString("regNo")).replaceAll("\\D", "");
        String tidType = trimOrEmpty(call.getString("type"));
        if (tid.isEmpty()) {
            tid = prefs().getString("witpay_tid", "");
        }
        if (regNo.isEmpty()) {
            regNo = prefs().getString("witpay_reg_no", "");
        }
        if (tidType.isEmpty()) {
            tidType = prefs().getString("witpay_tid_type", "VAN");
        }
        if (tid == null || tid.trim().isEmpty() || regNo == null || regNo.trim().isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "TID 또는 사업자등록번호가 설정되어 있지 않습니다.");
            call.resolve(ret);
            return;
        }
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        Intent intent = WitpayVanBridge.buildSetActiveTidIntent(prefs(), tid, regNo, tidType);
        try {
            startActivityForResult(call, intent, "witpayTidSchemeResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 결제앱을 실행할 수 없습니다. 결제앱 설치 상태를 확인해 주세요.");
            call.resolve(ret);
        }
    }

    // ── ESC/POS 프린터 ──

    @PluginMethod
    public void printOrderSlip(PluginCall call) {
        // All arguments are read on the calling thread before the work moves to the pool.
        String html = call.getString("html", "");
        boolean useSunmi = call.getBoolean("useSunmi", false);
        String escPosBase64 = call.getString("escPosDataBase64", "");
        JSObject networkOpts = call.getObject("network");
        JSObject bluetoothOpts = call.getObject("bluetooth");

        // Target order: useSunmi, then an explicit network object, explicit bluetooth object,
        // stored host, stored Bluetooth address, built-in printer, else an error. Example: no
        // options, no host, address stored leads to Bluetooth.
        EXECUTOR.execute(() -> {
            try {
                if (useSunmi) {
                    printSunmiOrderSlip(html);
                } else {
                    // Decoded only on the non-Sunmi path. The built-in fallback further down
                    // prints the HTML as text and does not use these bytes.
                    byte[] data = decodeEscPosPayload(escPosBase64, html);
                    if (networkOpts != null) {
                        String host = networkOpts.getString("host", networkPrinterHost);
                        // A port in the network object wins (9100 if it cannot be read as an
                        // integer); otherwise the stored port is used. Example: {host:"h"} with
                        // stored port 9101 prints to port 9101.
                        int port = networkOpts.has("port") ? networkOpts.getInteger("port", 9100) : networkPrinterPort;
                        EscPosPrinterHelper.printTcp(host, port, data);
                    } else if (bluetoothOpts != null) {
                        String address = bluetoothOpts.getString("address", bluetoothPrinterAddress);
                        EscPosPrinterHelper.printBluetooth(getContext(), address, data);
                    } else if (!networkPrinterHost.isEmpty()) {
                        EscPosPrinterHelper.printTcp(networkPrinterHost, networkPrinterPort, data);
                    } else if (!bluetoothPrinterAddress.isEmpty()) {
                        EscPosPrinterHelper.printBluetooth(getContext(), bluetoothPrinterAddress, data);
                    } else if (SunmiInnerPrinterHelper.isAvailable(getContext())) {
                        printSunmiOrderSlip(html);
                    } else {
                        // Caught just below, so the call resolves success=false with error
                        // "no_printer_configured" rather than rejecting.
                        throw new IllegalStateException("no_printer_configured");
                    }
                }
                resolvePrint(call, true, null);
            } catch (Exception e) {
                // Every failure, from decoding, sockets or Bluetooth, ends here; printOrderSlip
                // resolves and never rejects.
                resolvePrint(call, false, e.getMessage());
            }
        });
    }

    private void printSunmiOrderSlip(String html) {
        String text = EscPosPrinterHelper.htmlToPlainText(html);
        SunmiInnerPrinterHelper.printPlainText(getContext(), text);
    }

    private static byte[] decodeEscPosPayload(String escPosBase64, String html) {
        // Ready ESC/POS bytes beat HTML. A blank string, or one that decodes to zero bytes, falls
        // back to converting the HTML. Invalid base64 throws and surfaces through printOrderSlip's
        // catch.
        if (escPosBase64 != null && !escPosBase64.trim().isEmpty()) {
            byte[] parsed = Base64.decode(escPosBase64.trim(), Base64.DEFAULT);
            if (parsed != null && parsed.length > 0) {
                return parsed;
            }
        }
        return EscPosPrinterHelper.htmlToEscPosBytes(html);
    }

    private void resolvePrint(PluginCall call, boolean success, String errorMessage) {
        // Results are delivered only through the activity's UI thread; with no activity nothing is
        // resolved.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            JSObject ret = new JSObject();
            ret.put("success", success);
            if (errorMessage != null) {
                // Failures use the key "error" here, while payment results use "errorMessage".
                ret.put("error", errorMessage);
            }
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void hardwareTestPrint(PluginCall call) {
        // Rewrites the call's own data and hands the call to printOrderSlip, which reads those
        // keys back. Missing type means "network". An unknown type adds no keys, so printing runs
        // with empty HTML against the stored targets.
        String type = call.getString("type", "network");
        if ("network".equals(type)) {
            JSObject network = new JSObject();
            network.put("host", call.getString("host", networkPrinterHost));
            // Host and port come from the call when present, else from the stored network printer.
            network.put("port", call.getInt("port", networkPrinterPort));
            call.getData().put("html", "<html><body><h3>ON:GI POS</h3><p>테스트 출력</p></body></html>");
            call.getData().put("network", network);
        } else if ("bluetooth".equals(type)) {
            JSObject bluetooth = new JSObject();
            // The address argument is "bluetoothAddress" here, which becomes "address" inside the
            // bluetooth object printOrderSlip reads.
            bluetooth.put("address", call.getString("bluetoothAddress", bluetoothPrinterAddress));
            call.getData().put("html", "<html><body><h3>ON:GI POS</h3><p>테스트 출력</p></body></html>");
            call.getData().put("bluetooth", bluetooth);
        } else if ("sunmi".equals(type)) {
            call.getData().put("html", "<html><body><h3>ON:GI POS</h3><p>테스트 출력</p></body></html>");
            call.getData().put("useSunmi", true);
        }
        printOrderSlip(call);
    }

    @PluginMethod
    public void getSunmiPrinterAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", SunmiInnerPrinterHelper.isAvailable(getContext()));
        call.resolve(ret);
    }

    // ── 앱 버전 ──

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        try {
            // Reads this app's own package info. On Android P and later the full long version code
            // is used; before that the int versionCode.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            long versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }
            JSObject ret = new JSObject();
            // "2.0.0" is reported only when the package has no versionName; any lookup exception
            // rejects the call.
            ret.put("version", version != null ? version : "2.0.0");
            ret.put("versionCode", versionCode);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** 업데이트는 스토어에서 관리 */
    @PluginMethod
    public void checkForUpdates(PluginCall call) {
        JSObject ret = new JSObject();
        // Updates are always reported as unavailable with reason "store_managed".
        ret.put("ok", false);
        ret.put("reason", "store_managed");
        call.resolve(ret);
    }

    @PluginMethod
    public void quitAndInstall(PluginCall call) {
        // Always rejects, with the same "store_managed" reason.
        call.reject("store_managed");
    }

    // ── POS 셋업 플래그 ──

    @PluginMethod
    public void getPosSetupComplete(PluginCall call) {
        JSObject ret = new JSObject();
        // False until setPosSetupComplete has stored a value.
        ret.put("complete", prefs().getBoolean("setup_complete", false));
        call.resolve(ret);
    }

    @PluginMethod
    public void setPosSetupComplete(PluginCall call) {
        // Calling with no argument marks setup complete; passing false clears it.
        boolean complete = call.getBoolean("complete", true);
        prefs().edit().putBoolean("setup_complete", complete).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // ── Activity 결과 콜백 ──

    @ActivityCallback
    private void witpayPrintResult(PluginCall call, ActivityResult result) {
        // A missing saved call means there is no one to resolve, so the result is ignored.
        if (call == null) {
            return;
        }
        // Missing result data leaves the code null, which counts as failure with the generic
        // print-failure message.
        String responseCode = result.getData() != null ? result.getData().getStringExtra("responseCode") : null;
        String message1 = result.getData() != null ? result.getData().getStringExtra("message1") : null;
        JSObject ret = new JSObject();
        // Only "0000" is success; any other code or none at all fails.
        boolean ok = "0000".equals(responseCode);
        ret.put("success", ok);
        if (responseCode != null) {
            ret.put("responseCode", responseCode);
        }
        if (!ok) {
            // The app's message1 wins when non-blank. Otherwise 8001 maps to the paper message,
            // 8002 to the printer-error message, and any other code to the generic one. Example:
            // code "8002" with message1 " " gives the printer-error message.
            String msg = message1 != null && !message1.trim().isEmpty() ? message1.trim() : null;
            if (msg == null) {
                if ("8001".equals(responseCode)) {
                    msg = "용지가 부족합니다.";
                } else if ("8002".equals(responseCode)) {
                    msg = "프린터 오류입니다.";
                } else {
                    msg = "프린트에 실패했습니다.";
                }
            }
            ret.put("errorMessage", msg);
        }
        call.resolve(ret);
    }

    @ActivityCallback
    private void witpayPaymentResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // The whole result object, success flag included, is built by WitpayVanBridge.parseResult
        // from the result code and returned data.
        call.resolve(WitpayVanBridge.parseResult(result.getResultCode(), result.getData()));
    }

    @ActivityCallback
    private void witpayManageTidResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        JSObject ret = new JSObject();
        // ok is true for every return from the TID manager, even a cancelled one; only hasChanges
        // carries information.
        ret.put("ok", true);
        // False when the app returns no data or omits the flag.
        boolean hasChanges = result.getData() != null && result.getData().getBooleanExtra("hasChanges", false);
        ret.put("hasChanges", hasChanges);
        call.resolve(ret);
    }

    @ActivityCallback
    private void witpayTidSchemeResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        String responseCode = result.getData() != null ? result.getData().getStringExtra("responseCode") : null;
        String resultMessage = result.getData() != null ? result.getData().getStringExtra("message1") : null;
        JSObject ret = new JSObject();
        // As with printing, only "0000" counts as success; no result data means failure.
        boolean ok = "0000".equals(responseCode);
        ret.put("success", ok);
        if (responseCode != null) {
            ret.put("responseCode", responseCode);
        }
        // A non-blank TID from the app is returned trimmed on both success and failure.
        String tid = result.getData() != null ? result.getData().getStringExtra("tid") : null;
        if (tid != null && !tid.trim().isEmpty()) {
            ret.put("tid", tid.trim());
        }
        // Success puts the app text under "message"; failure puts it, or a fixed fallback, under
        // "errorMessage".
        if (ok) {
            if (resultMessage != null && !resultMessage.trim().isEmpty()) {
                ret.put("message", resultMessage.trim());
            }
        } else {
            ret.put(
                "errorMessage",
                resultMessage != null && !resultMessage.trim().isEmpty()
                    ? resultMessage.trim()
                    : "WITPAY 결제앱 처리에 실패했습니다. 결제앱 설치·네트워크 상태를 확인해 주세요."
            );
        }
        call.resolve(ret);
    }

    @PermissionCallback
    private void bluetoothPermCallback(PluginCall call) {
        // Only Android 12 (S) and later need the runtime grant. A denial resolves with an empty
        // device list and permissionDenied=true instead of asking again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int perm = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                JSObject empty = new JSObject();
                empty.put("devices", new JSArray());
                empty.put("permissionDenied", true);
                call.resolve(empty);
                return;
            }
        }
        // With permission granted, getBluetoothPrinters runs again and now passes its check.
        getBluetoothPrinters(call);
    }

    @PluginMethod
    public void getBluetoothPrinters(PluginCall call) {
        // The call is saved while the permission dialog is open; bluetoothPermCallback takes it up
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissionForAlias("bluetooth", call, "bluetoothPermCallback");
                call.save();
                return;
            }
        }
        EXECUTOR.execute(() -> {
            try {
                // Listing runs on the shared pool. Success resolves on the UI thread, while a
                // failure rejects straight from the pool thread.
                JSArray devices = EscPosPrinterHelper.listPairedPrinters(getContext());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        JSObject ret = new JSObject();
                        ret.put("devices", devices);
                        call.resolve(ret);
                    });
                }
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }
}
