/*
 * The app's start: one WebView on the portal, with QooliShare as its JavaScript bridge and its
 * lifecycle and loading hooks. It creates the notification channel QooliMessagingService posts on,
 * asks for the notification permission, goes back through the page history, saves downloads to
 * the gallery, and hands the latest push token to the page of the live activity.
 */
package com.wellafen.qooli;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

// النشاط الرئيسي: يعرض البوابة داخل WebView ويربطها بجسر QooliShare وخدمة الإشعارات.
public class MainActivity extends Activity {

  private static final String CHANNEL_ID = "qooli_default"; // نفس القناة التي تنشر عليها QooliMessagingService
  private static final int REQ_NOTIFY = 1007; // رقم طلب إذن الإشعارات (Android 13 فأحدث)

  /**
   * The activity whose page receives the push token, and the latest token; the token is kept so
   * that it reaches the page again after each load.
   */
  private static volatile MainActivity live;
  private static volatile String pushToken;

  private WebView web;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    setContentView(web);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true); // SW_RESET_JS يستخدم localStorage
    QooliShare.appendUserAgent(this, web);
    web.addJavascriptInterface(new QooliShare(this, web), "QooliShare");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        QooliShare.onPageFinishedHook(MainActivity.this, view);
        sendToken();
      }

      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a failed page load shows the offline page, not a failed image or script.
        if (request.isForMainFrame()) QooliShare.showOffline(MainActivity.this, view);
      }
    });
    web.setDownloadListener(new DownloadListener() {
      @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        download(url, mimetype, URLUtil.guessFileName(url, contentDisposition, mimetype));
      }
    });
    live = this;

    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) QooliApiHelper.getSystemService(this, NotificationManager.class);
      if (nm != null) {
        nm.createNotificationChannel(QooliApiHelper.newNotificationChannel(CHANNEL_ID,
            getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH));
      }
    }
    if (Build.VERSION.SDK_INT >= 33) {
      if (QooliApiHelper.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        QooliApiHelper.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
      }
      QooliApiHelper.getOnBackInvokedDispatcher(this).registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
            @Override public void onBackInvoked() {
              back();
            }
          });
    }

    QooliShare.loadDocument(this, web, getIntent().getStringExtra("url"));
  }

  // نقرة على إشعار والتطبيق يعمل: يفتح الرابط داخل الصفحة نفسها
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    QooliShare.openDeepLink(this, web, intent.getStringExtra("url"));
  }

  @Override
  protected void onPause() {
    super.onPause();
    QooliShare.onPauseHook(this, web);
  }

  @Override
  protected void onResume() {
    super.onResume();
    QooliShare.onResumeHook(this, web);
  }

  @Override
  protected void onDestroy() {
    if (live == this) live = null;
    super.onDestroy();
  }

  // Android 12 and earlier; from 13 on the callback registered in onCreate handles back.
  @Override
  public void onBackPressed() {
    back();
  }

  // رجوع: صفحة سابقة في الـ WebView إن وُجدت، وإلا إغلاق التطبيق
  private void back() {
    if (web.canGoBack()) web.goBack();
    else finish();
  }

  /**
   * A data: URL is decoded in place; anything else is read on a background thread. Bytes that
   * can't be had reach saveDownloadToGallery as null, which reports failure without a toast.
   */
  private void download(final String url, final String mime, final String name) {
    if (url.startsWith("data:")) {
      QooliShare.saveDownloadToGallery(this, QooliShare.decode(url), mime, name);
      return;
    }
    new Thread(new Runnable() {
      @Override public void run() {
        byte[] data = null;
        try {
          InputStream in = new URL(url).openStream();
          try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
            data = bos.toByteArray();
          } finally { in.close(); }
        } catch (Throwable ignore) {}
        QooliShare.saveDownloadToGallery(MainActivity.this, data, mime, name);
      }
    }).start();
  }

  // يستدعيها QooliMessagingService عند تجدد التوكن: يُحفظ ويُسلَّم لصفحة النشاط الحي إن وُجد
  public static void tokenRefreshed(String token) {
    pushToken = token;
    final MainActivity a = live;
    if (a == null) return;
    a.runOnUiThread(new Runnable() {
      @Override public void run() {
        a.sendToken();
      }
    });
  }

  // Same guarded form as QooliShare.emit: a no-op when the page lacks the function.
  private void sendToken() {
    String token = pushToken;
    if (token == null || web == null) return;
    try {
      web.evaluateJavascript("window.qooliPushToken&&window.qooliPushToken(\"" + token + "\");", null);
    } catch (Throwable ignore) {}
  }
}
