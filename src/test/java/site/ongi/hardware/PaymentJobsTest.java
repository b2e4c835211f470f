/*
 * Robolectric tests of the payment-related plug-in methods, driven through MainActivity's bridge
 * for two terminal vendors. For the default vendor they check request validation and the fixed
 * answers with and without the terminal app. For the other vendor they give a fake pay app an
 * activity for its link scheme, send a call, and answer the launched activity with a result code
 * and extras. They then compare the launched link with the plug-in's answer. Stored settings and
 * the static result parsing in WitpayVanBridge are checked too.
 */
package site.ongi.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static site.ongi.hardware.Device.answerLaunchedApp;
import static site.ongi.hardware.Device.assertAnswer;
import static site.ongi.hardware.Device.await;
import static site.ongi.hardware.Device.call;
import static site.ongi.hardware.Device.send;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KSNET and WITPAY payments, WITPAY settings, print, install and TID jobs, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
  /**
   * Package of the pay app for the default configuration; the store links opened by
   * witpayOpenInstall end with this id.
   */
  private static final String KPN = "com.weroute.certpayapp.kpn";
  private MainActivity activity;

  @Before
  public void start() {
    activity = Device.start();
  }

  /**
   * Installs an activity for the pay app's link scheme, then switches the vendor. The value is
   * written in capitals here and in lower case elsewhere, and both forms select the vendor.
   */
  private void witpay() throws Exception {
    Device.installApp(KPN, "witpay_payapp_kpn");
    call(activity, "hardwareSetVendor", "{'vendor':'WITPAY'}");
  }

  /**
   * Takes key and value strings in pairs and stores them as string extras. An odd count throws on
   * the last key.
   */
  private static Intent answer(String... extras) {
    Intent data = new Intent();
    for (int i = 0; i < extras.length; i += 2) {
      data.putExtra(extras[i], extras[i + 1]);
    }
    return data;
  }

  @Test
  public void ksnetApproveChecksAmountAndTerminalThenSaysTheLinkIsNotReady() throws Exception {
    // Amount zero fails validation before the terminal is looked at.
    assertAnswer("{'success':false,'errorMessage':'결제 금액이 유효하지 않습니다.'}",
        call(activity, "hardwarePaymentApprove", "{'amount':0}"));
    assertAnswer("{'success':false,'errorMessage':'KSNET 결제기가 연결되어 있지 않습니다. VAN을 연결한 뒤 다시 시도해 주세요.'}",
        call(activity, "hardwarePaymentApprove", "{'amount':1000}"));
    Device.install("com.ksnet.android.cat");
    // Once the terminal package is installed, the answer changes to a second fixed failure. Both
    // answers come at once, since the test uses call without answering any launched app.
    assertAnswer("{'success':false,'errorMessage':'Android KSNET CAT 연동이 아직 준비되지 않았습니다. "
        + "WITPAY를 사용하거나 Windows KSnCAT를 연결해 주세요.'}", call(activity, "hardwarePaymentApprove", "{'amount':1000}"));
  }

  @Test
  public void ksnetCancelSaysWhetherTheTerminalAppIsThere() throws Exception {
    assertAnswer("{'success':false,'errorMessage':'KSNET 결제기가 연결되어 있지 않습니다.'}",
        call(activity, "hardwarePaymentCancel", "{'amount':1000,'approvalNo':'1'}"));
    // Here the terminal package gets an activity for the cancel action, which moves the answer
    // from "not connected" to its second fixed message.
    IntentFilter cancel = new IntentFilter("com.ksnet.cat.CANCEL");
    cancel.addCategory(Intent.CATEGORY_DEFAULT);
    Device.addActivity("com.ksnet.android.cat", cancel);
    assertAnswer("{'success':false,'errorMessage':'Android KSNET CAT 취소 연동이 아직 준비되지 않았습니다.'}",
        call(activity, "hardwarePaymentCancel", "{'amount':1000,'approvalNo':'1'}"));
  }

  @Test
  public void witpayApproveLaunchesCardApprovalAndReadsTheAppsAnswer() throws Exception {
    witpay();
    // Stored first so the approval link carries tid and regNo. regNo keeps only its digits, so
    // "123-45-67890" goes as 1234567890.
    call(activity, "hardwareSetWitpayConfig", "{'tid':'1047151','regNo':'123-45-67890'}");
    // orderCode is trimmed and sent as both inputTag1 and merchantField. amount and installMonth
    // go as inputAmount and inputMonth.
    var pay = send(activity, "hardwarePaymentApprove", "{'amount':15000,'orderCode':' A-1 ','installMonth':3}");
    // sumVal is a long extra and monthVal an int extra. The answer still reports amount 15000 and
    // installMonth 3 as plain numbers.
    Intent launched = answerLaunchedApp(activity, Activity.RESULT_OK, answer("approvalNo", "30012345",
        "responseCode", "0000", "cardNo", "9410-****", "message1", "정상승인", "tid", "1047151")
        .putExtra("sumVal", 15000L).putExtra("monthVal", 3));
    assertEquals("witpay_payapp_kpn://card-approval?inputAmount=15000&inputAmountEditable=false"
        + "&runStrategy=without-input-view&inputMonth=3&inputTag1=A-1&merchantField=A-1&tid=1047151"
        + "&regNo=1234567890&type=VAN&autoDownload=true&showResult=false", launched.getData().toString());
    // authNo repeats approvalNo, and message comes from message1.
    assertAnswer("{'success':true,'approvalNo':'30012345','authNo':'30012345','cardNoMasked':'9410-****',"
        + "'responseCode':'0000','message':'정상승인','amount':15000,'installMonth':3,'tid':'1047151'}", await(pay));
  }

  @Test
  public void witpayCancelLaunchesCardRevokeAndReportsTheUsersCancel() throws Exception {
    witpay();
    call(activity, "hardwareSetWitpayConfig", "{'isTestServer':true}");
    // The trimmed authNo becomes inputApprovalNo in preference to approvalNo "1". The approval
    // date keeps only its eight date digits. inputMonth defaults to 0, and isTestServer from the
    // stored config appears in the link.
    var cancel = send(activity, "hardwarePaymentCancel",
        "{'amount':15000,'approvalNo':'1','authNo':' 30012345 ','approvalDate':'2026-12-17T10:00'}");
    Intent launched = answerLaunchedApp(activity, Activity.RESULT_CANCELED, answer("responseCode", "9998"));
    assertEquals("witpay_payapp_kpn://card-revoke?inputAmount=15000&inputApprovalNo=30012345"
        + "&inputApprovalDate=20261217&inputMonth=0&type=VAN&isTestServer=true&showResult=false",
        launched.getData().toString());
    // RESULT_CANCELED is 0, so activityResultCode is 0 and userCancelled is true, next to the
    // app's own responseCode.
    assertAnswer("{'success':false,'responseCode':'9998','activityResultCode':0,'userCancelled':true,"
        + "'errorMessage':'사용자가 결제를 취소했습니다.'}", await(cancel));
  }

  @Test
  public void witpayTurnsAwayBadRequestsAndAMissingApp() throws Exception {
    // The vendor is set without installing the app. Invalid requests fail on validation first, and
    // the missing app shows only for a valid request.
    call(activity, "hardwareSetVendor", "{'vendor':'witpay'}");
    assertAnswer("{'success':false,'errorMessage':'결제 금액이 유효하지 않습니다.'}",
        call(activity, "hardwarePaymentApprove", "{'amount':0}"));
    // A blank authNo with no approvalNo counts as missing.
    assertAnswer("{'success':false,'errorMessage':'취소에 필요한 금액·승인번호가 없습니다.'}",
        call(activity, "hardwarePaymentCancel", "{'amount':1000,'authNo':' '}"));
    assertAnswer("{'success':false,'errorMessage':'WITPAY 결제앱이 설치되어 있지 않습니다. 결제앱을 설치한 뒤 다시 시도해 주세요.'}",
        call(activity, "hardwarePaymentApprove", "{'amount':1000}"));
  }

  @Test
  public void witpayResultFallsBackToFixedMessages() {
    // parseResult is static and needs no activity. Null data with RESULT_OK gives the fixed
    // no-response message.
    assertEquals("{\"success\":false,\"errorMessage\":\"WITPAY 결제앱 응답이 없습니다. 다시 시도해 주세요.\"}",
        WitpayVanBridge.parseResult(Activity.RESULT_OK, null).toString());
    // A blank message1 on a cancel falls back to the fixed cancel message.
    assertEquals("결제가 취소되었습니다.", WitpayVanBridge.parseResult(Activity.RESULT_CANCELED,
        answer("responseCode", "0001", "message1", " ")).optString("errorMessage"));
    // With no responseCode, the error message joins message1 and message2 with one space even
    // though approvalNo is set.
    assertEquals("카드 오류 한도 초과", WitpayVanBridge.parseResult(Activity.RESULT_OK,
        answer("approvalNo", "X", "message1", "카드 오류", "message2", "한도 초과")).optString("errorMessage"));
    // RESULT_FIRST_USER is 1. With only message2 present, that text alone becomes the error
    // message.
    assertEquals("결제에 실패했습니다.", WitpayVanBridge.parseResult(Activity.RESULT_FIRST_USER,
        answer("message2", "결제에 실패했습니다.")).optString("errorMessage"));
    // An input without a year normalises to the current day as yyyyMMdd, so the expected value is
    // computed when the test runs.
    assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()),
        WitpayVanBridge.normalizeApprovalDate("12-17"));
  }

  @Test
  public void witpaySettingsAreStoredAndTheVanFollowsTheInstalledApp() throws Exception {
    witpay();
    // Here tid is trimmed to T-1. The second call's blank tid leaves T-1 in place, and its tidType
    // "other" replaces "pg" and is stored as VAN. The van "KOCES" is stored as kpn because only
    // the kpn app is installed.
    call(activity, "hardwareSetWitpayConfig",
        "{'van':'KOCES','tid':' T-1 ','tidType':'pg','regNo':'123-45-67890','isTestServer':false}");
    call(activity, "hardwareSetWitpayConfig", "{'tid':'  ','tidType':'other'}");
    assertEquals("{witpay_reg_no=1234567890, witpay_test_server=false, witpay_tid=T-1, witpay_tid_type=VAN, "
        + "witpay_van=kpn}", witpayPrefs());
    // Once an app opening the koces scheme is installed, choosing koces is stored as asked.
    Device.installApp("com.weroute.certpayapp.koces", "witpay_payapp_koces");
    call(activity, "hardwareSetWitpayConfig", "{'van':'koces'}");
    assertEquals("koces", activity.getSharedPreferences("ongi_pos_android", Context.MODE_PRIVATE)
        .getString("witpay_van", null));
  }

  /**
   * A sorted copy without terminal_vendor, so only the pay-app settings are compared.
   */
  private String witpayPrefs() {
    var all = new TreeMap<>(activity.getSharedPreferences("ongi_pos_android", Context.MODE_PRIVATE).getAll());
    all.remove("terminal_vendor");
    return all.toString();
  }

  @Test
  public void witpayPrintLaunchesThePrintLinkAndReadsTheResult() throws Exception {
    witpay();
    // A blank message is refused at once, without launching anything.
    assertAnswer("{'success':false,'errorMessage':'출력할 내용이 없습니다.'}",
        call(activity, "hardwareWitpayPrint", "{'message':' '}"));
    var print = send(activity, "hardwareWitpayPrint", "{'message':'영수증'}");
    Intent launched = answerLaunchedApp(activity, Activity.RESULT_OK, answer("responseCode", "0000"));
    // The message travels percent-encoded as UTF-8 in the print link.
    assertEquals("witpay_payapp_kpn://print?message=%EC%98%81%EC%88%98%EC%A6%9D", launched.getData().toString());
    assertAnswer("{'success':true,'responseCode':'0000'}", await(print));
    print = send(activity, "hardwareWitpayPrint", "{'message':'영수증'}");
    answerLaunchedApp(activity, Activity.RESULT_OK, answer("responseCode", "8001"));
    // A non-zero responseCode makes the print fail, with a fixed message tied to that code.
    assertAnswer("{'success':false,'responseCode':'8001','errorMessage':'용지가 부족합니다.'}", await(print));
  }

  @Test
  public void witpayInstallIsCheckedAndOpensTheStoreThenTheWebListing() throws Exception {
    // With no pay app, store or browser, the check answers false and opening the install fails
    // with a message instead of rejecting.
    assertAnswer("{'installed':false}", call(activity, "witpayCheckInstalled", "{}"));
    assertAnswer("{'ok':false,'error':'스토어를 열 수 없습니다. 관리자에게 WITPAY 결제앱 설치를 요청해 주세요.'}",
        call(activity, "witpayOpenInstall", "{}"));
    Device.installApp("com.android.chrome", "https");
    // With only an https handler, the web listing opens. After a market handler is installed, the
    // market link is chosen instead.
    assertAnswer("{'ok':true}", call(activity, "witpayOpenInstall", "{}"));
    assertEquals("https://play.google.com/store/apps/details?id=" + KPN,
        shadowOf(activity).getNextStartedActivity().getDataString());
    Device.installApp("com.android.vending", "market");
    call(activity, "witpayOpenInstall", "{}");
    assertEquals("market://details?id=" + KPN, shadowOf(activity).getNextStartedActivity().getDataString());
    Device.installApp("kr.example.reseller", "witpay_payapp_koces");
    // Any package that opens the koces scheme counts as installed, whatever its package name.
    assertAnswer("{'installed':true}", call(activity, "witpayCheckInstalled", "{}"));
  }

  @Test
  public void witpayTidJobsLaunchTheirLinksAndReadTheAnswers() throws Exception {
    witpay();
    var manage = send(activity, "witpayOpenTidManager", "{}");
    // The manage-tid link has no parameters, and the boolean hasChanges extra is passed through as
    // is.
    Intent launched = answerLaunchedApp(activity, Activity.RESULT_OK, new Intent().putExtra("hasChanges", true));
    assertEquals("witpay_payapp_kpn://manage-tid", launched.getData().toString());
    assertAnswer("{'ok':true,'hasChanges':true}", await(manage));

    // With no tid given here or stored, the download is refused before anything is launched.
    assertAnswer("{'success':false,'errorMessage':'TID가 설정되어 있지 않습니다. 관리자에게 TID 등록을 요청해 주세요.'}",
        call(activity, "witpayDownloadTid", "{'regNo':'1234567890'}"));
    // regNo loses its dashes and type "pg" goes as PG. The tid in the answer is trimmed from "
    // 1047151 ".
    var download = send(activity, "witpayDownloadTid", "{'tid':'1047151','regNo':'123-45-67890','type':'pg'}");
    launched = answerLaunchedApp(activity, Activity.RESULT_OK,
        answer("responseCode", "0000", "tid", " 1047151 ", "message1", "다운로드 완료"));
    assertEquals("witpay_payapp_kpn://download?tid=1047151&regNo=1234567890&type=PG", launched.getData().toString());
    assertAnswer("{'success':true,'responseCode':'0000','tid':'1047151','message':'다운로드 완료'}", await(download));

    // Called with no arguments, yet the link carries the tid, regNo and type from the earlier
    // download, so those values were kept.
    var setActive = send(activity, "witpaySetActiveTid", "{}");
    // A cancel with null data gives the generic failure message. Unlike the revoke case above, the
    // answer has no userCancelled or result code.
    launched = answerLaunchedApp(activity, Activity.RESULT_CANCELED, null);
    assertEquals("witpay_payapp_kpn://set-active-tid?tid=1047151&regNo=1234567890&type=PG",
        launched.getData().toString());
    assertAnswer("{'success':false,'errorMessage':'WITPAY 결제앱 처리에 실패했습니다. 결제앱 설치·네트워크 상태를 확인해 주세요.'}",
        await(setActive));
  }
}
