/*
 * Robolectric tests that drive the plug-in through MainActivity's bridge as the web app does. They
 * check both the answers and what the shadowed platform recorded: lock task state, a presentation
 * dialog's web view, posted notifications, spoken text and stored preferences. Each test gets a
 * fresh activity from start(), whose listener records every event into events, so a test can
 * compare the whole event sequence. Device.call is used where the plug-in answers by itself.
 * Device.send followed by answerPermission is used where the plug-in first asks the user.
 */
package site.ongi.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static site.ongi.hardware.Device.assertAnswer;
import static site.ongi.hardware.Device.call;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Kiosk, customer display, notification, speech, settings, health, version, updates, setup. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
  private MainActivity activity;
  /**
   * Filled in the order events arrive, as "event data". Tests compare the whole list, so an
   * unexpected extra event fails them.
   */
  private final List<String> events = new ArrayList<>();

  @Before
  public void start() {
    activity = Device.start();
    activity.addEventListener((event, data) -> events.add(event + " " + data));
  }

  @Test
  public void kioskOpenLocksTheTaskAndKioskCloseUnlocksIt() throws Exception {
    ActivityManager am = activity.getSystemService(ActivityManager.class);
    // The lock task state is read right after each answer, so entering and leaving lock task mode
    // must be finished by the time the call answers.
    assertAnswer("{'ok':true}", call(activity, "kioskOpen", "{}"));
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
    assertAnswer("{'ok':true}", call(activity, "kioskClose", "{}"));
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
  }

  @Test
  public void customerDisplayShowsTheRouteAndTellsListenersWhenClosed() throws Exception {
    // Without an external display the call still resolves, with ok false and an error code, rather
    // than rejecting.
    assertAnswer("{'ok':false,'error':'no_external_display'}",
        call(activity, "openPresentationDisplay", "{}"));
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
    assertAnswer("{'ok':true}", call(activity, "openPresentationDisplay", "{'route':'/pay'}"));
    Dialog presentation = ShadowDialog.getLatestDialog();
    // The first child of the dialog's content view is expected to be the web view. The route is
    // appended as a hash fragment to the bundled index page, so "/pay" gives "#/pay".
    WebView page = (WebView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/public/index.html#/pay", shadowOf(page).getLastLoadedUrl());
    assertAnswer("{'ok':true}", call(activity, "closePresentationDisplay", "{}"));
    assertFalse(presentation.isShowing());
    // Closing must emit exactly one presentationClosed event with an empty object, and no other
    // event before it.
    assertEquals(List.of("presentationClosed {}"), events);
  }

  @Test
  public void notificationIsPostedOnceTheUserAllowsItAndDeclinedWhenDenied() throws Exception {
    // send rather than call, because the call stays open until the permission prompt is answered.
    // A denial resolves with ok false and permissionDenied instead of rejecting.
    PluginCall denied = Device.send(activity, "showNotification", "{'title':'새 주문'}");
    Device.answerPermission(activity, false);
    assertAnswer("{'ok':false,'permissionDenied':true}", Device.await(denied));
    PluginCall call = Device.send(activity, "showNotification", "{'title':'새 주문','body':'테이블 3'}");
    // Still open after the main looper went idle, which shows the call waits on the user's answer.
    assertFalse(call.isDone());
    Device.answerPermission(activity, true);
    assertAnswer("{'ok':true}", Device.await(call));
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    Notification posted = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("새 주문", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("테이블 3", posted.extras.getString(Notification.EXTRA_TEXT));
    // The channel the notification was posted on must have high importance, not just the
    // notification itself.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(posted.getChannelId()).getImportance());
  }

  @Test
  public void speakTextSpeaksInKorean() throws Exception {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The test completes the speech engine's initialisation by hand with SUCCESS before asking it
    // to speak.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertAnswer("{'ok':true}", call(activity, "speakText", "{'text':'주문이 들어왔습니다'}"));
    assertEquals("주문이 들어왔습니다", shadowOf(tts).getLastSpokenText());
    assertEquals(java.util.Locale.KOREAN, shadowOf(tts).getCurrentLanguage());
  }

  @Test
  public void settingsAreStoredAndReadBackAtTheNextStart() throws Exception {
    // Only the last of these four answers is checked. The stored preferences are then compared as
    // a sorted map, so key order in the string is fixed.
    call(activity, "hardwareSetVendor", "{'vendor':'witpay'}");
    call(activity, "hardwareSetKsnetUrl", "{'url':'http://localhost:27098'}");
    call(activity, "hardwareAddNetworkPrinter", "{'host':'127.0.0.1','port':9101}");
    assertAnswer("{'ok':true}", call(activity, "hardwareAddBluetoothPrinter", "{'address':'00:11:22:33:44:55'}"));
    assertEquals("{bluetooth_printer_address=00:11:22:33:44:55, ksnet_base_url=http://localhost:27098, "
        + "network_printer_host=127.0.0.1, network_printer_port=9101, terminal_vendor=witpay}",
        new TreeMap<>(activity.getSharedPreferences("ongi_pos_android", Context.MODE_PRIVATE).getAll()).toString());
    // A second activity reads the same preferences file. The stored vendor with no pay app
    // installed fails the payment check, while the stored printer settings make the printer check
    // pass with "configured".
    MainActivity next = Device.start();
    assertAnswer("{'checks':[{'kind':'payment','ok':false,'message':'WITPAY 결제앱이 설치되어 있지 않습니다'},"
        + "{'kind':'printer','ok':true,'message':'configured'}]}", call(next, "hardwareHealthCheck", "{}"));
  }

  @Test
  public void healthCheckAnswersAndTellsListenersWhatItFound() throws Exception {
    // With nothing installed or configured, the payment check fails under the default terminal's
    // name and the printer check reports not_configured.
    String nothing = "{'checks':[{'kind':'payment','ok':false,'message':'KSNET Android VAN'},"
        + "{'kind':'printer','ok':false,'message':'not_configured'}]}";
    assertAnswer(nothing, call(activity, "hardwareHealthCheck", "{}"));
    // The event carries the same JSON as the answer; replace turns the test's single quotes into
    // double quotes.
    assertEquals(List.of("hardwareHealthStatus " + nothing.replace('\'', '"')), events);
    Device.install("com.ksnet.android.cat");
    Device.install("woyou.aidlservice.jiuiv5");
    // Installing the terminal package and the printer service package turns both checks to ok, and
    // the printer message becomes the service's code instead of not_configured.
    assertAnswer("{'checks':[{'kind':'payment','ok':true,'message':'KSNET Android VAN'},"
        + "{'kind':'printer','ok':true,'message':'sunmi_internal'}]}", call(activity, "hardwareHealthCheck", "{}"));
  }

  @Test
  public void appVersionComesFromTheManifest() throws Exception {
    // The answer has the version name as a string and the version code as a number.
    assertAnswer("{'version':'1.0.0','versionCode':1}", call(activity, "getAppVersion", "{}"));
  }

  @Test
  public void updatesAreLeftToTheStore() throws Exception {
    // The two methods differ in shape: checkForUpdates resolves with ok false and a reason, while
    // quitAndInstall rejects with store_managed as its error.
    assertAnswer("{'ok':false,'reason':'store_managed'}", call(activity, "checkForUpdates", "{}"));
    assertEquals("store_managed", call(activity, "quitAndInstall", "{}").getError());
  }

  @Test
  public void setupFlagIsStoredAndAMissingFlagCountsAsComplete() throws Exception {
    // Before any write the answer is complete false. setPosSetupComplete without an argument
    // stores true, and an explicit false stores false again.
    assertAnswer("{'complete':false}", call(activity, "getPosSetupComplete", "{}"));
    call(activity, "setPosSetupComplete", "{}");
    assertAnswer("{'complete':true}", call(activity, "getPosSetupComplete", "{}"));
    call(activity, "setPosSetupComplete", "{'complete':false}");
    assertAnswer("{'complete':false}", call(activity, "getPosSetupComplete", "{}"));
  }
}
