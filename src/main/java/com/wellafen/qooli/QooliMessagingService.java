/*
 * Turns Firebase push events into device-side effects: each refreshed token is forwarded to
 * MainActivity, and each incoming message becomes one posted notification. Message text is
 * resolved first, the optional "url" data value rides as an extra on the tap intent, and a
 * time-derived number serves both as the PendingIntent request code and as the notification id.
 */
package com.wellafen.qooli;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// خدمة الإشعارات:
// 1) تمرّر "توكن" الجهاز الجديد إلى MainActivity.
// 2) تعرض الإشعار الوارد في شريط الإشعارات بشكل موحّد، مع رابط اختياري يُفتح عند النقر.
//
// ملاحظة: العنوان والنص يؤخذان من payload الإشعار إن وُجد، وإلا من حقل data (title/body).
public class QooliMessagingService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // The token is passed to MainActivity through a static call; this service keeps no copy of it.
    MainActivity.tokenRefreshed(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();

    // نص الإشعار من payload الإشعار، أو من حقل data إن لم يكن هناك payload
    String title = "QOOLI";
    // These defaults survive when no source supplies a field, e.g. a data-only message carrying
    // just "url" shows the title QOOLI with empty text.
    String body = "";
    // When a notification payload exists, data "title" and "body" are ignored entirely, even if
    // the payload's own fields are null.
    if (remoteMessage.getNotification() != null) {
      if (remoteMessage.getNotification().getTitle() != null) title = remoteMessage.getNotification().getTitle();
      if (remoteMessage.getNotification().getBody() != null) body = remoteMessage.getNotification().getBody();
    } else {
      if (data.get("title") != null) title = data.get("title");
      if (data.get("body") != null) body = data.get("body");
    }
    String url = data.get("url"); // رابط اختياري يُفتح عند النقر

    // عند النقر: نفتح التطبيق ونمرّر url إن وُجد
    Intent open = new Intent(this, MainActivity.class);
    // CLEAR_TOP brings an already running MainActivity to the front, closing activities above it;
    // NEW_TASK is needed because a service has no task of its own.
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (url != null) open.putExtra("url", url);

    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Request code is the current time modulo 100000 (0..99999), so consecutive notifications
    // usually get distinct PendingIntents; with a shared code, UPDATE_CURRENT would overwrite the
    // earlier notification's url extra.
    PendingIntent pi = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % 100000), open, flags);

    // The builder only names the channel; on Android 8 and later the notification appears only if
    // a channel with this id exists.
    NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "qooli_default")
        .setSmallIcon(R.drawable.ic_stat_qooli)
        .setColor(Color.parseColor("#5B0FD6"))
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pi);

    try {
      // The id comes from the same time-based formula, so separate messages generally don't
      // replace one another in the shade.
      NotificationManagerCompat.from(this).notify((int) (System.currentTimeMillis() % 100000), nb.build());
    } catch (SecurityException ignored) {
      // إذن الإشعارات غير ممنوح — نتجاهل بأمان
    }
  }
}
