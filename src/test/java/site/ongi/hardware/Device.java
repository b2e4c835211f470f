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
import org.robolectric.shadows.ShadowActivity;

import woyou.aidlservice.jiuiv5.SunmiPrinterServiceStandIn;

/** The device's part under Robolectric: installed apps, their answers, the user's answers. */
final class Device {
  private Device() {}

  static MainActivity start() {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Calls the plug-in as the web app does and waits until it answers. */
  static PluginCall call(MainActivity activity, String method, String json) throws Exception {
    return await(activity.callPluginMethod("OngiHardware", method, new JSObject(json)));
  }

  /** Runs the main looper until the call has its answer, for ten seconds at most. */
  static PluginCall await(PluginCall call) throws InterruptedException {
    for (int i = 0; i < 2000 && !call.isDone(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return call;
  }

  static void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /** An installed app whose activity opens links of the scheme. */
  static void installApp(String packageName, String scheme) {
    ComponentName component = new ComponentName(packageName, packageName + ".LinkActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme(scheme);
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

  /** The user answers the last permission request. */
  static void answerPermission(Activity activity, boolean allow) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    if (allow) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    } else {
      java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }
}
