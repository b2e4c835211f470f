/*
 * Shows the app's web UI on a secondary presentation display, holding at most one Presentation at
 * a time. show picks the first presentation-category display, dismisses any earlier presentation,
 * and builds one whose WebView loads the packaged index.html at a hash route; dismiss tears it
 * down.
 */
package site.ongi.hardware;

import android.app.Activity;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebView;

public final class PresentationDisplayHelper {
  private final Activity activity;
  private Presentation presentation;

  public PresentationDisplayHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * Returns false and leaves any current presentation untouched when there is no activity, display
   * service or presentation display, because dismissal happens only after a display is found.
   */
  public boolean show(String route) {
    if (activity == null) {
      return false;
    }
    DisplayManager dm = (DisplayManager) activity.getSystemService(android.content.Context.DISPLAY_SERVICE);
    if (dm == null) {
      return false;
    }
    Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    if (displays.length == 0) {
      return false;
    }
    dismiss();
    Display display = displays[0];
    // Only routes starting with "/" are kept: "/menu" becomes "#/menu", while null or "menu" fall
    // back to "#/qr-display".
    final String hashRoute = route != null && route.startsWith("/") ? "#" + route : "#/qr-display";
    presentation = new Presentation(activity, display) {
      @Override
      public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/public/index.html" + hashRoute);
        setContentView(webView);
      }
    };
    presentation.show();
    return true;
  }

  public void dismiss() {
    if (presentation != null) {
      presentation.dismiss();
      // Clearing the field makes a second dismiss call do nothing.
      presentation = null;
    }
  }
}
