package site.ongi.hardware;

import android.app.Activity;

/**
 * Puts this activity's task into lock task mode (kiosk) and takes it out again.
 */
public final class KioskLockTaskHelper {
  private final Activity activity;

  public KioskLockTaskHelper(Activity activity) {
    this.activity = activity;
  }

  /** False with no activity, or when the system refuses the lock task. */
  public boolean enterLockTask() {
    if (activity == null) {
      return false;
    }
    try {
      activity.startLockTask();
      return true;
    } catch (RuntimeException refused) {
      return false;
    }
  }

  public void exitLockTask() {
    if (activity != null) {
      activity.stopLockTask();
    }
  }
}
