/*
 * Builds Android view intents that open a WITPAY payment app (KOCES or KPN flavor) through deep
 * links, and turns the intent the app returns into a JSObject. The stored PREF_VAN value chooses
 * the app and the scheme through vanFlavor. syncVanFlavorWithInstalledApp rewrites that value when
 * exactly one of the two packages is installed, and isAvailable runs that sync before it probes.
 * The approval and revoke intents share appendCommonParams, which reads the stored TID settings.
 * After the payment app finishes, its result code and data intent go to parseResult, which reports
 * success or failure.
 */
package site.ongi.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * WITPAY 결제앱(KOCES/KPN) 딥링크 호출과 결과 해석.
 */
public final class WitpayVanBridge {
    private static final String TAG = "OngiWitpay";

    /**
     * SharedPreferences keys read by the builders below; PREF_VAN is also written by
     * syncVanFlavorWithInstalledApp.
     */
    static final String PREF_TID = "witpay_tid";
    static final String PREF_REG_NO = "witpay_reg_no";
    static final String PREF_TID_TYPE = "witpay_tid_type";
    static final String PREF_VAN = "witpay_van";
    static final String PREF_TEST_SERVER = "witpay_test_server";

    /**
     * These package names are used for the install checks and for the store links.
     */
    private static final String PKG_KOCES = "com.weroute.certpayapp.koces";
    private static final String PKG_KPN = "com.weroute.certpayapp.kpn";

    /**
     * Deep-link schemes; the URI authority (host) chosen by each builder selects the action inside
     * the payment app.
     */
    private static final String SCHEME_KOCES = "witpay_payapp_koces";
    private static final String SCHEME_KPN = "witpay_payapp_kpn";

    private WitpayVanBridge() {}

    /**
     * Adds tid, regNo and type only when each is nonblank after trimming, so a missing setting
     * adds no parameter rather than an empty one. An unset type defaults to "VAN" and is
     * upper-cased with Locale.US. autoDownload=true is added only when all three are nonblank: tid
     * "1234", regNo "" and type "VAN" give no autoDownload. showResult=false is added in every
     * case.
     */
    private static void appendCommonParams(Uri.Builder b, SharedPreferences prefs) {
        String tid = prefs.getString(PREF_TID, "");
        if (tid != null && !tid.trim().isEmpty()) {
            b.appendQueryParameter("tid", tid.trim());
        }
        String regNo = prefs.getString(PREF_REG_NO, "");
        if (regNo != null && !regNo.trim().isEmpty()) {
            b.appendQueryParameter("regNo", regNo.trim());
        }
        String type = prefs.getString(PREF_TID_TYPE, "VAN");
        if (type != null && !type.trim().isEmpty()) {
            b.appendQueryParameter("type", type.trim().toUpperCase(Locale.US));
        }
        if (prefs.getBoolean(PREF_TEST_SERVER, false)) {
            b.appendQueryParameter("isTestServer", "true");
        }
        if (tid != null && !tid.trim().isEmpty()
                && regNo != null && !regNo.trim().isEmpty()
                && type != null && !type.trim().isEmpty()) {
            b.appendQueryParameter("autoDownload", "true");
        }
        b.appendQueryParameter("showResult", "false");
    }

    /** 사용자 선택 VAN에 해당하는 결제앱 패키지명. */
    public static String installPackageName(SharedPreferences prefs) {
        // Any stored VAN other than "koces" (case-insensitive), including an unset value, maps to
        // the KPN package.
        return "koces".equalsIgnoreCase(vanFlavor(prefs)) ? PKG_KOCES : PKG_KPN;
    }

    /** 설정 VAN을 설치된 결제앱에 맞춘 뒤, 결제앱 호출이 가능한지 확인. */
    public static boolean isAvailable(Context context, SharedPreferences prefs) {
        // A null context returns false before the preferences are touched, so no sync happens in
        // that case.
        if (context == null) return false;
        PackageManager pm = context.getPackageManager();
        // The sync runs first so that scheme(prefs) in the probes below matches the installed app;
        // note that it may write to prefs.
        syncVanFlavorWithInstalledApp(context, prefs);
        // Returns true if either package is installed or any of the three hosts resolves under the
        // configured scheme or either fixed scheme.
        return isPackageInstalled(pm, PKG_KOCES)
                || isPackageInstalled(pm, PKG_KPN)
                || canResolveUri(pm, scheme(prefs) + "://card-approval")
                || canResolveUri(pm, scheme(prefs) + "://manage-tid")
                || canResolveUri(pm, scheme(prefs) + "://card-revoke")
                || canResolveUri(pm, SCHEME_KOCES + "://card-approval")
                || canResolveUri(pm, SCHEME_KOCES + "://manage-tid")
                || canResolveUri(pm, SCHEME_KOCES + "://card-revoke")
                || canResolveUri(pm, SCHEME_KPN + "://card-approval")
                || canResolveUri(pm, SCHEME_KPN + "://manage-tid")
                || canResolveUri(pm, SCHEME_KPN + "://card-revoke");
    }

    /**
     * The amount is sent as a decimal string and installMonth is clamped to at least 0, so -3
     * becomes "0". The flags lock the amount and ask the app to skip its input screen.
     */
    public static Intent buildApprovalIntent(SharedPreferences prefs, long amount, String tag, int installMonth) {
        Uri.Builder b = new Uri.Builder()
                .scheme(scheme(prefs))
                .authority("card-approval")
                .appendQueryParameter("inputAmount", String.valueOf(amount))
                .appendQueryParameter("inputAmountEditable", "false")
                .appendQueryParameter("runStrategy", "without-input-view")
                .appendQueryParameter("inputMonth", String.valueOf(Math.max(0, installMonth)));
        // A nonblank tag is trimmed and sent as both inputTag1 and merchantField; a null or blank
        // tag adds neither.
        if (tag != null && !tag.trim().isEmpty()) {
            b.appendQueryParameter("inputTag1", tag.trim());
            b.appendQueryParameter("merchantField", tag.trim());
        }
        appendCommonParams(b, prefs);
        return toViewIntent(b.build());
    }

    /**
     * approvalNo and approvalDate are passed without trimming or validation; normalizeApprovalDate
     * can produce the eight-digit date form.
     */
    public static Intent buildRevokeIntent(SharedPreferences prefs, long amount, String approvalNo,
                                           String approvalDate, int installMonth) {
        Uri.Builder b = new Uri.Builder()
                .scheme(scheme(prefs))
                .authority("card-revoke")
                .appendQueryParameter("inputAmount", String.valueOf(amount))
                .appendQueryParameter("inputApprovalNo", approvalNo)
                .appendQueryParameter("inputApprovalDate", approvalDate)
                .appendQueryParameter("inputMonth", String.valueOf(Math.max(0, installMonth)));
        appendCommonParams(b, prefs);
        return toViewIntent(b.build());
    }

    /** 결제앱 {@code download} host 호출. */
    public static Intent buildDownloadIntent(SharedPreferences prefs, String tid, String regNo, String type) {
        Uri.Builder b = new Uri.Builder()
                .scheme(scheme(prefs))
                .authority("download")
                .appendQueryParameter("tid", tid != null ? tid.trim() : "")
                .appendQueryParameter("regNo", regNo != null ? regNo.replaceAll("\\D", "") : "")
                .appendQueryParameter("type", type != null && !type.trim().isEmpty()
                        ? type.trim().toUpperCase(Locale.US) : "VAN");
        if (prefs.getBoolean(PREF_TEST_SERVER, false)) {
            b.appendQueryParameter("isTestServer", "true");
        }
        return toViewIntent(b.build());
    }

    /**
     * Normalizes tid, regNo and type the same way as buildDownloadIntent, but never adds
     * isTestServer.
     */
    public static Intent buildSetActiveTidIntent(SharedPreferences prefs, String tid, String regNo, String type) {
        Uri.Builder b = new Uri.Builder()
                .scheme(scheme(prefs))
                .authority("set-active-tid")
                .appendQueryParameter("tid", tid != null ? tid.trim() : "")
                .appendQueryParameter("regNo", regNo != null ? regNo.replaceAll("\\D", "") : "")
                .appendQueryParameter("type", type != null && !type.trim().isEmpty()
                        ? type.trim().toUpperCase(Locale.US) : "VAN");
        return toViewIntent(b.build());
    }

    /** 결제앱 자체 인쇄 ({@code print} host). */
    public static Intent buildPrintIntent(SharedPreferences prefs, String message) {
        // A null message is sent as an empty message parameter.
        Uri.Builder b = new Uri.Builder()
                .scheme(scheme(prefs))
                .authority("print")
                .appendQueryParameter("message", message != null ? message : "");
        return toViewIntent(b.build());
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the store intent be started from a non-activity Context.
     */
    public static Intent buildMarketIntent(SharedPreferences prefs) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + installPackageName(prefs)));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Opens the HTTPS store page for the same package, with the same new-task flag.
     */
    public static Intent buildMarketWebIntent(SharedPreferences prefs) {
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + installPackageName(prefs)));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Uses the DEFAULT and BROWSABLE categories, the same ones the canResolveUri probe uses, so
     * the availability checks match the intents that are actually launched.
     */
    private static Intent toViewIntent(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        return i;
    }

    /** 설치된 앱이 처리할 수 있는 URI인지. */
    private static boolean canResolveUri(PackageManager pm, String uriStr) {
        // The probe is never launched; it only asks PackageManager whether some activity accepts
        // this URI.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
        probe.addCategory(Intent.CATEGORY_DEFAULT);
        probe.addCategory(Intent.CATEGORY_BROWSABLE);
        // From API 33 the same flags go through the ResolveInfoFlags overload of resolveActivity.
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        // On API 33 and above, resolveActivity is called with the ResolveInfoFlags overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.resolveActivity(probe, PackageManager.ResolveInfoFlags.of(flags)) != null;
        }
        // Below API 33, the int-flag overload is used and its deprecation warning is suppressed.
        @SuppressWarnings("deprecation")
        android.content.pm.ResolveInfo ri = pm.resolveActivity(probe, flags);
        return ri != null;
    }

    /**
     * Normalizes the stored value to exactly "koces" or "kpn"; a missing or unknown value yields
     * "kpn".
     */
    public static String vanFlavor(SharedPreferences prefs) {
        String van = prefs.getString(PREF_VAN, "kpn");
        return "koces".equalsIgnoreCase(van) ? "koces" : "kpn";
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that exception is
     * mapped to false.
     */
    private static boolean isPackageInstalled(PackageManager pm, String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /** 설정 VAN이 KOCES/KPN 중 설치된 쪽과 안 맞으면 자동 보정. */
    public static void syncVanFlavorWithInstalledApp(Context ctx, SharedPreferences prefs) {
        // When both or neither package is installed, the preference is left unchanged. apply()
        // updates the in-memory preferences immediately, so a scheme(prefs) call right after this
        // sees the new value.
        PackageManager pm = ctx.getPackageManager();
        boolean koces = isPackageInstalled(pm, PKG_KOCES);
        boolean kpn = isPackageInstalled(pm, PKG_KPN);
        if (koces && !kpn) {
            prefs.edit().putString(PREF_VAN, "koces").apply();
        } else if (kpn && !koces) {
            prefs.edit().putString(PREF_VAN, "kpn").apply();
        }
    }

    /**
     * VAN 설정에 따른 딥링크 스킴.
     */
    public static String scheme(SharedPreferences prefs) {
        return "koces".equalsIgnoreCase(vanFlavor(prefs)) ? SCHEME_KOCES : SCHEME_KPN;
    }

    /**
     * Strips non-digits and keeps the first eight, so "ab12cd345678ef9" gives "123456789" and then
     * "12345678". With fewer than eight digits, including null input, it returns today's
     * device-local date as yyyyMMdd; Calendar.MONTH is zero-based, hence the +1.
     */
    public static String normalizeApprovalDate(String raw) {
        String digits = raw != null ? raw.replaceAll("\\D", "") : "";
        if (digits.length() >= 8) return digits.substring(0, 8);
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%04d%02d%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A null data intent yields a failure with a retry message and no activityResultCode.
     */
    public static JSObject parseResult(int resultCode, Intent data) {
        JSObject json = new JSObject();
        if (data == null) {
            json.put("success", false);
            json.put("errorMessage", "WITPAY 결제앱 응답이 없습니다. 다시 시도해 주세요.");
            return json;
        }
        String approvalNo = data.getStringExtra("approvalNo");
        String responseCode = data.getStringExtra("responseCode");
        String message1 = data.getStringExtra("message1");
        // Success requires RESULT_OK and an approval number other than "X"; for example, RESULT_OK
        // with approvalNo "X" takes the failure path.
        boolean ok = resultCode == Activity.RESULT_OK
                && approvalNo != null
                && !"X".equals(approvalNo);
        if (ok) {
            json.put("success", true);
            json.put("approvalNo", approvalNo);
            // The approval number is duplicated under authNo.
            json.put("authNo", approvalNo);
            putIfPresent(json, "approvalDate", data.getStringExtra("approvalDate"));
            putIfPresent(json, "transactionUniqueNo", data.getStringExtra("transactionUniqueNo"));
            putIfPresent(json, "cardNoMasked", data.getStringExtra("cardNo"));
            putIfPresent(json, "issuerName", data.getStringExtra("issuerName"));
            putIfPresent(json, "acquirerName", data.getStringExtra("acquirerName"));
            putIfPresent(json, "simplePaymentName", data.getStringExtra("simplePaymentName"));
            putIfPresent(json, "responseCode", responseCode);
            putIfPresent(json, "message", message1);
            // sumVal defaults to -1, so amount is omitted when the extra is absent or negative;
            // monthVal defaults to 0 and is always written.
            long sum = data.getLongExtra("sumVal", -1);
            if (sum >= 0) json.put("amount", sum);
            json.put("installMonth", data.getIntExtra("monthVal", 0));
            putIfPresent(json, "tid", data.getStringExtra("tid"));
            return json;
        }
        // The failure path carries the raw activity result code so callers can tell a cancel from
        // other results.
        json.put("success", false);
        putIfPresent(json, "responseCode", responseCode);
        String message2 = data.getStringExtra("message2");
        putIfPresent(json, "message2", message2);
        json.put("activityResultCode", resultCode);
        // 실패 시 응답 코드·메시지와 extras 키 목록을 로그로 남김.
        try {
            Bundle extras = data.getExtras();
            Log.w(TAG, "WITPAY 실패 resultCode=" + resultCode
                    + " responseCode=" + responseCode + " message1=" + message1 + " message2=" + message2
                    + " extraKeys=" + (extras != null ? extras.keySet() : "[]"));
        } catch (Exception ignored) {
        }
        // resultCode 0(취소)이고 응답코드 9998이면 사용자 취소 플래그 동봉
        if (resultCode == Activity.RESULT_CANCELED && "9998".equals(responseCode)) {
            json.put("userCancelled", true);
            json.put("errorMessage", "사용자가 결제를 취소했습니다.");
            return json;
        }
        // The trimmed message1 is preferred; otherwise a generic message is chosen by whether the
        // result was RESULT_CANCELED.
        String em = message1 != null && !message1.trim().isEmpty()
                ? message1.trim()
                : (resultCode == Activity.RESULT_CANCELED
                ? "결제가 취소되었습니다."
                : "결제에 실패했습니다.");
        // message2 is appended after a space unless it is blank or equal to the message so far:
        // message1 "A" with message2 "B" gives "A B", while message2 "A" leaves "A".
        if (message2 != null && !message2.trim().isEmpty() && !message2.trim().equals(em)) {
            em = em + " " + message2.trim();
        }
        json.put("errorMessage", em);
        return json;
    }

    /**
     * Skips null and empty values but, unlike the trimmed checks elsewhere, still stores
     * whitespace-only strings.
     */
    private static void putIfPresent(JSObject json, String key, String value) {
        if (value != null && !value.isEmpty()) json.put(key, value);
    }
}
