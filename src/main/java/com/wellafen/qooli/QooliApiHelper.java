/*
 * Static pass-throughs for framework calls added in newer API levels; each forwards its arguments
 * and returns the result unchanged. Nothing here checks the running version, so callers must guard
 * each call themselves, e.g. Android 6 for permission calls, 8 for channels, 13 for the back
 * dispatcher.
 */
package com.wellafen.qooli;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.window.OnBackInvokedDispatcher;

// يجمع استدعاءات واجهات أندرويد الأحدث التي تستخدمها MainActivity.
public final class QooliApiHelper {

  public static int checkSelfPermission(MainActivity a, String perm) {
    return a.checkSelfPermission(perm);
  }

  public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  /**
   * This overload takes flags such as RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED, which Android 14
   * requires for receivers of non-system broadcasts.
   */
  public static Intent registerReceiver(MainActivity a, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return a.registerReceiver(receiver, filter, flags);
  }

  public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(MainActivity a) {
    return a.getOnBackInvokedDispatcher();
  }

  public static Object getSystemService(MainActivity a, Class serviceClass) {
    return a.getSystemService(serviceClass);
  }

  public static void requestPermissions(MainActivity a, String[] perms, int code) {
    a.requestPermissions(perms, code);
  }

  public static boolean shouldShowRequestPermissionRationale(MainActivity a, String perm) {
    return a.shouldShowRequestPermissionRationale(perm);
  }
}
