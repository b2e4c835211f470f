package site.ongi.hardware;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: the Capacitor bridge activity with this plug-in registered.
 */
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(OngiHardwarePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
