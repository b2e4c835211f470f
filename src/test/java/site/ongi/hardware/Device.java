package site.ongi.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.RuntimeEnvironment;

import woyou.aidlservice.jiuiv5.SunmiPrinterServiceStandIn;

/** The device's part under Robolectric: installed apps, their answers, the user's answers. */
final class Device {
  private Device() {}

  /** Starts the app on a device where only installed apps open intents, as on a phone. */
  static MainActivity start() {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    IntentFilter permissionPrompt = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
    permissionPrompt.addCategory(Intent.CATEGORY_DEFAULT);
    addActivity(pm.getPermissionControllerPackageName(), permissionPrompt);
    return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Calls the plug-in as the web app does and waits until it answers. */
  static PluginCall call(MainActivity activity, String method, String json) throws Exception {
    return await(send(activity, method, json));
  }

  /** Calls the plug-in as the web app does, for a call that waits for the device to answer. */
  static PluginCall send(MainActivity activity, String method, String json) throws Exception {
    PluginCall call = activity.callPluginMethod("OngiHardware", method, new JSObject(json));
    shadowOf(Looper.getMainLooper()).idle();
    return call;
  }

  /** Runs the main looper until the call has its answer, for ten seconds at most. */
  static PluginCall await(PluginCall call) throws InterruptedException {
    for (int i = 0; i < 2000 && !call.isDone(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return call;
  }

  /** Compares the answer with JSON written with single quotes. */
  static void assertAnswer(String expected, PluginCall call) {
    org.junit.Assert.assertEquals(expected.replace('\'', '"'), String.valueOf(call.getResult()));
  }

  /** Bytes that one connection to the TCP printer on 127.0.0.1 delivered. */
  static byte[] received(java.net.ServerSocket printer) throws java.io.IOException {
    printer.setSoTimeout(5000);
    try (java.net.Socket connection = printer.accept()) {
      return connection.getInputStream().readAllBytes();
    }
  }

  static void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /** An installed app whose activity opens links of the scheme. */
  static void installApp(String packageName, String scheme) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme(scheme);
    addActivity(packageName, filter);
  }

  static void addActivity(String packageName, IntentFilter filter) {
    ComponentName component = new ComponentName(packageName, packageName + ".Activity" + filter.hashCode());
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(pm).addActivityIfNotPresent(component);
    shadowOf(pm).addIntentFilterForActivity(component, filter);
  }

  /** The Sunmi printer service app, installed and bound to the helper's intent. */
  static SunmiPrinterServiceStandIn installSunmiService() {
    String pkg = "woyou.aidlservice.jiuiv5";
    install(pkg);
    SunmiPrinterServiceStandIn service = new SunmiPrinterServiceStandIn();
    Intent intent = new Intent(pkg + ".IWoyouService").setPackage(pkg);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName(pkg, pkg + ".IWoyouService"), service);
    return service;
  }

  /** The launched app answers; returns the intent that launched it. */
  static Intent answerLaunchedApp(Activity activity, int resultCode, Intent data) {
    Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(launched, resultCode, data);
    return launched;
  }

  /** The user answers the permission prompt, which the app started for a result. */
  static void answerPermission(Activity activity, boolean allow) {
    Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[permissions.length];
    if (allow) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    } else {
      java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }
}
