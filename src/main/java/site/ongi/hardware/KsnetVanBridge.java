/*
 * Gives the payment layer a card-terminal bridge keyed by a vendor string, where only "ksnet"
 * (case-insensitive) is recognised and any other vendor gets an "unsupported_vendor:" failure.
 * approve and cancel hand back immutable result objects instead of throwing. For the recognised
 * vendor, approve checks the amount and terminal presence and cancel probes for a cancel activity,
 * yet both still end in a failure result.
 */
package site.ongi.hardware;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

/**
 * KSNET CAT 연동 스텁. 승인·취소 요청은 현재 항상 실패 결과를 돌려준다.
 */
public final class KsnetVanBridge {
  private KsnetVanBridge() {}

  /**
   * Package name probed by isAvailable and targeted by the cancel intent.
   */
  static final String KSNET_VAN_PACKAGE = "com.ksnet.android.cat";

  /**
   * Immutable outcome of approve: fail fills only errorMessage, while ok fills the three
   * identifiers and leaves errorMessage null, so read success before the other fields.
   */
  public static final class ApprovalResult {
    public final boolean success;
    public final String approvalNo;
    public final String authNo;
    public final String cardNoMasked;
    public final String errorMessage;

    private ApprovalResult(boolean success, String approvalNo, String authNo, String cardNoMasked, String errorMessage) {
      this.success = success;
      this.approvalNo = approvalNo;
      this.authNo = authNo;
      this.cardNoMasked = cardNoMasked;
      this.errorMessage = errorMessage;
    }

    public static ApprovalResult fail(String message) {
      return new ApprovalResult(false, null, null, null, message);
    }

    public static ApprovalResult ok(String approvalNo, String authNo, String cardNoMasked) {
      return new ApprovalResult(true, approvalNo, authNo, cardNoMasked, null);
    }
  }

  /**
   * Any stored vendor other than "ksnet" counts as available without a check, so a saved "other"
   * returns true even with no terminal present; for "ksnet", which is also the default, the result
   * is whether the terminal package is installed.
   */
  public static boolean isAvailable(Context context) {
    String vendor = loadVendor(context);
    if (!"ksnet".equalsIgnoreCase(vendor)) {
      return true;
    }
    try {
      context.getPackageManager().getPackageInfo(KSNET_VAN_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  public static ApprovalResult approve(
    Context context,
    String vendor,
    int amount,
    String orderId,
    String ksnetBaseUrl
  ) {
    // Matching ignores case, so "KSNET" also reaches approveKsnet; a null vendor falls through to
    // "unsupported_vendor:null".
    if ("ksnet".equalsIgnoreCase(vendor)) {
      return approveKsnet(context, amount, orderId);
    }
    return ApprovalResult.fail("unsupported_vendor:" + vendor);
  }

  /**
   * 금액과 결제기 설치 여부를 확인한 뒤, 연동이 준비되지 않았다는 실패 결과를 돌려준다.
   */
  private static ApprovalResult approveKsnet(Context context, int amount, String orderId) {
    if (amount <= 0) {
      return ApprovalResult.fail("결제 금액이 유효하지 않습니다.");
    }
    // This check reads the vendor saved in preferences, not the one passed to approve, so with
    // another saved vendor the install check is skipped.
    if (!isAvailable(context)) {
      return ApprovalResult.fail("KSNET 결제기가 연결되어 있지 않습니다. VAN을 연결한 뒤 다시 시도해 주세요.");
    }

    // 현재 스텁: 실제 연동 전에는 항상 실패 처리
    return ApprovalResult.fail("Android KSNET CAT 연동이 아직 준비되지 않았습니다. WITPAY를 사용하거나 Windows KSnCAT를 연결해 주세요.");
  }

  public static final class CancelResult {
    public final boolean success;
    public final String errorMessage;

    private CancelResult(boolean success, String errorMessage) {
      this.success = success;
      this.errorMessage = errorMessage;
    }

    public static CancelResult fail(String message) {
      return new CancelResult(false, message);
    }

    public static CancelResult ok() {
      return new CancelResult(true, null);
    }
  }

  public static CancelResult cancel(Context context, String vendor, JSObject params) {
    if ("ksnet".equalsIgnoreCase(vendor)) {
      try {
        // Resolving the cancel action inside the terminal package only picks which failure message
        // comes back: found or not found, the result is a failure.
        Intent intent = new Intent("com.ksnet.cat.CANCEL");
        intent.setPackage(KSNET_VAN_PACKAGE);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
          return CancelResult.fail("Android KSNET CAT 취소 연동이 아직 준비되지 않았습니다.");
        }
      } catch (Exception ignored) {
        // resolveActivity failed
      }
      return CancelResult.fail("KSNET 결제기가 연결되어 있지 않습니다.");
    }
    return CancelResult.fail("unsupported_vendor:" + vendor);
  }

  /**
   * Reads the private "ongi_pos_android" preferences; an unset "terminal_vendor" yields "ksnet".
   */
  private static String loadVendor(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("ongi_pos_android", Context.MODE_PRIVATE);
    return prefs.getString("terminal_vendor", "ksnet");
  }
}
