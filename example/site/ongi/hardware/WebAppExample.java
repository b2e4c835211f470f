package site.ongi.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.PluginCall;

import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import woyou.aidlservice.jiuiv5.SunmiPrinterServiceStandIn;

/**
 * Plays the web app's part: starts MainActivity under Robolectric, calls the plug-in through the
 * bridge and prints each answer and event. The device's part comes from system properties:
 * calls       'method {json} method {json} ...', made in order
 * installed   'package[:scheme],...', apps shown as installed (with the link scheme they open)
 * resultCode  the result code with which a launched app answers (default -1, RESULT_OK)
 * extras      JSON of the extras it answers with (whole numbers go as long extras)
 * allow       whether the user allows a permission request (default true)
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppExample {

  @Test
  public void run() throws Exception {
    SunmiPrinterServiceStandIn sunmi = null;
    for (String app : System.getProperty("installed", "").split(",")) {
      String[] parts = app.trim().split(":");
      if (parts[0].equals("woyou.aidlservice.jiuiv5")) {
        sunmi = Device.installSunmiService();
      } else if (parts.length > 1) {
        Device.installApp(parts[0], parts[1]);
      } else if (!parts[0].isEmpty()) {
        Device.install(parts[0]);
      }
    }
    MainActivity activity = Device.start();
    activity.addEventListener((event, data) -> System.out.println("event " + event + " " + data));
    JSONTokener calls = new JSONTokener(System.getProperty("calls", "getAppVersion {}").trim());
    while (calls.more()) {
      String method = String.valueOf(calls.nextValue());
      PluginCall call = Device.send(activity, method, calls.nextValue().toString());
      ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
      if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
        Device.answerPermission(activity, Boolean.parseBoolean(System.getProperty("allow", "true")));
      } else if (started != null) {
        Intent launched = Device.answerLaunchedApp(activity,
            Integer.parseInt(System.getProperty("resultCode", "-1")), appAnswer());
        System.out.println("launched " + launched.getData());
      }
      Device.await(call);
      System.out.println(method + " -> " + (call.getError() != null ? "rejected: " + call.getError()
          : call.isDone() ? call.getResult() : "no answer"));
    }
    if (sunmi != null) {
      System.out.println("sunmi printed:\n" + sunmi.getPrintedText() + "sunmi raw bytes: "
          + sunmi.getRawBytes().length + ", line feeds: " + sunmi.getLineFeeds() + ", cuts: " + sunmi.getCuts());
    }
  }

  private static Intent appAnswer() throws Exception {
    Intent data = new Intent();
    JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = extras.get(key);
      if (value instanceof Boolean) {
        data.putExtra(key, (Boolean) value);
      } else if (value instanceof Number) {
        data.putExtra(key, ((Number) value).longValue());
      } else {
        data.putExtra(key, String.valueOf(value));
      }
    }
    return data;
  }
}
