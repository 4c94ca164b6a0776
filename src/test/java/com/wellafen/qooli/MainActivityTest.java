/*
 * Runs MainActivity and QooliMessagingService under Robolectric and checks what the app shows
 * through Android's own objects: the WebView's loaded URL and headers, the page's bridge object,
 * started activities, MediaStore rows, toasts and posted notifications. Each test launches a fresh
 * activity through the launch helper and finds its WebView as the content view's first child. Work
 * the activity posts to the main thread, such as the page callbacks and the token hand-off,
 * appears only after ShadowLooper.idleMainLooper(), so most checks idle the looper before reading
 * results.
 */
package com.wellafen.qooli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;

// Runs MainActivity in Robolectric as the app joins it: the bridge is the object the page gets,
// the client and download listener are the ones the WebView holds.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Seven bytes, which matches the contentLength of 7 passed to onDownloadStart below; NO_WRAP
   * keeps the Base64 on one line so it can be appended to a data: URL.
   */
  private static final String PNG = Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, Base64.NO_WRAP);
  /**
   * The URL the WebView holds once QooliShare.showOffline has run; compared after a main-frame
   * load error.
   */
  private static final String OFFLINE = "file:///android_asset/offline.html";

  /**
   * setup() drives create, start and resume, so onCreate has already picked the URL to load and
   * registered the back callback. A null url adds no extra, so onCreate's getStringExtra("url")
   * sees null.
   */
  private MainActivity launch(String url) {
    Intent i = new Intent(Intent.ACTION_MAIN);
    if (url != null) i.putExtra("url", url);
    return Robolectric.buildActivity(MainActivity.class, i).setup().get();
  }

  /**
   * MainActivity passes the WebView straight to setContentView, which makes it child 0 of
   * android.R.id.content.
   */
  private static WebView web(MainActivity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  // The bridge object the page calls, with the page on the given URL.
  private static QooliShare bridgeOn(MainActivity a, String url) {
    // The shadow records this as the page's URL, and the bridge's origin checks go by it: later
    // calls on the returned object act as if made from this page.
    web(a).loadUrl(url);
    return (QooliShare) shadowOf(web(a)).getJavascriptInterface("QooliShare");
  }

  private static String lastJs(MainActivity a) {
    // Runs tasks posted to the main looper, such as runOnUiThread from tokenRefreshed or the
    // bridge's result scripts, before the last script is read.
    ShadowLooper.idleMainLooper();
    return shadowOf(web(a)).getLastEvaluatedJavascript();
  }

  @Test
  public void launchLoadsTrustedUrlOrHomeWithoutCacheAndMarksUserAgent() {
    // An extra on an unlisted host is not loaded: the home page is loaded instead, with a
    // Cache-Control: no-cache header.
    ShadowWebView home = shadowOf(web(launch("https://evil.example/x")));
    assertEquals("https://portal.example/", home.getLastLoadedUrl());
    assertEquals("no-cache", home.getLastAdditionalHttpHeaders().get("Cache-Control"));
    MainActivity a = launch("https://www.portal.example/offers");
    assertEquals("https://www.portal.example/offers", shadowOf(web(a)).getLastLoadedUrl());
    assertTrue(web(a).getSettings().getUserAgentString().endsWith(" QOOLI/1.0"));
    assertTrue(web(a).getSettings().getJavaScriptEnabled());
    assertTrue(web(a).getSettings().getDomStorageEnabled());
  }

  @Test
  public void notificationTapOpensTrustedLinkInRunningActivity() {
    MainActivity a = launch(null);
    a.onNewIntent(new Intent().putExtra("url", "https://portal.example/orders/7"));
    ShadowLooper.idleMainLooper();
    assertEquals("https://portal.example/orders/7", shadowOf(web(a)).getLastLoadedUrl());
    // onNewIntent calls setIntent, so getIntent() returns the tapped notification's intent, not
    // the launch intent.
    assertEquals("https://portal.example/orders/7", a.getIntent().getStringExtra("url"));
    // An untrusted link opens the home page instead.
    a.onNewIntent(new Intent().putExtra("url", "http://portal.example/x"));
    ShadowLooper.idleMainLooper();
    assertEquals("https://portal.example/", shadowOf(web(a)).getLastLoadedUrl());
  }

  // One test for both share calls: FileProvider caches its roots per process, and each test here
  // gets a new cache folder.
  @Test
  public void shareOpensChooserWithProviderUriOnlyFromTrustedPageAndAppStorage() throws Exception {
    MainActivity a = launch(null);
    QooliShare bridge = bridgeOn(a, "https://portal.example/x");
    assertEquals("ok", bridge.shareImage(PNG, "a b.png", "image/png", "look"));
    ShadowLooper.idleMainLooper();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The space in "a b.png" comes out as an underscore in the FileProvider URI under its share/
    // root.
    assertEquals(Uri.parse("content://com.wellafen.qooli.fileprovider/share/a_b.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
    // Besides the "ok" return value, the page also gets qooliShareResult once the looper runs.
    assertTrue(lastJs(a).contains("qooliShareResult({ok:true})"));

    bridge = bridgeOn(a, "https://evil.example/");
    assertEquals("error:untrusted_origin", bridge.shareImage(PNG, "a.png", "image/png", null));

    bridge = bridgeOn(a, "https://portal.example/");
    // A file the test places in the app's cache share folder, where shareFile accepts it.
    File inCache = new File(a.getCacheDir(), "share/c.png");
    inCache.getParentFile().mkdirs();
    new FileOutputStream(inCache).close();
    assertEquals("ok", bridge.shareFile(inCache.getPath(), null, null));
    ShadowLooper.idleMainLooper();
    send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The mime argument was null; the type comes out as image/png for c.png.
    assertEquals("image/png", send.getType());

    // createTempFile writes to the JVM's temp folder, outside the app's storage, so shareFile
    // refuses it even though it exists.
    File outside = File.createTempFile("qooli", ".png");
    assertEquals("error:not_allowed", bridge.shareFile(outside.getPath(), "image/png", null));
    assertEquals("error:not_found", bridge.shareFile(new File(a.getCacheDir(), "none.png").getPath(), null, null));
  }

  @Test
  public void saveImageToGalleryWritesAlbumRowsWithFreeNames() {
    MainActivity a = launch(null);
    QooliShare bridge = bridgeOn(a, "https://portal.example/");
    assertEquals("ok", bridge.saveImageToGallery("data:image/png;base64," + PNG, "a.png"));
    assertTrue(lastJs(a).contains("qooliSaveResult({ok:true,name:\"a.png\"})"));
    // Same name a second time, given as bare Base64 without a data: prefix; both forms are
    // accepted.
    assertEquals("ok", bridge.saveImageToGallery(PNG, "a.png"));
    Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.IS_PENDING},
        MediaStore.Images.Media.RELATIVE_PATH + "=?", new String[]{"Pictures/QOOLI/"}, MediaStore.Images.Media.DISPLAY_NAME);
    // Sorted by DISPLAY_NAME, "a-2.png" comes before "a.png" because '-' (0x2D) sorts before '.'
    // (0x2E); the free name for the second save is "a-2.png".
    assertEquals(2, c.getCount());
    c.moveToFirst();
    assertEquals("a-2.png", c.getString(0));
    // IS_PENDING is 0, so the row was released after its bytes were written.
    assertEquals(0, c.getInt(1));
    c.moveToNext();
    assertEquals("a.png", c.getString(0));
    c.close();
  }

  @Test
  public void saveImageToGalleryReportsBadBase64() {
    assertEquals("error:bad_base64", bridgeOn(launch(null), "https://portal.example/").saveImageToGallery("@@not base64@@", "a.png"));
  }

  @Test
  public void dataDownloadIsSavedWithToast() {
    MainActivity a = launch(null);
    // A data: URL is decoded on the calling thread, so one idle is enough for the toast.
    shadowOf(web(a)).getDownloadListener().onDownloadStart("data:image/png;base64," + PNG, "ua", null, "image/png", 7);
    ShadowLooper.idleMainLooper();
    assertEquals("اتحفظت في صور الجهاز", ShadowToast.getTextOfLatestToast());
    Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    assertEquals(1, c.getCount());
    c.close();
  }

  @Test
  public void httpDownloadIsReadOffTheUiThreadAndSaved() throws Exception {
    // Port 0 lets the system pick a free port; the URL below reads it back from getAddress().
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/p.png", ex -> {
      byte[] body = Base64.decode(PNG, Base64.DEFAULT);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      MainActivity a = launch(null);
      shadowOf(web(a)).getDownloadListener().onDownloadStart(
          "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png", "ua", null, "image/png", 7);
      // The download runs on its own thread, so the test polls up to 100 times 50 ms (about 5
      // seconds), idling the looper each round so the toast it posts can show.
      for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
      }
      assertEquals("اتحفظت في صور الجهاز", ShadowToast.getTextOfLatestToast());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void resumeChecksBuildAndReloadsOnceWhenPageDoesNot() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    WebView w = web(c.get());
    // A finished page load comes before pause and resume, as in the app.
    shadowOf(w).getWebViewClient().onPageFinished(w, "https://portal.example/");
    c.pause().resume();
    assertTrue(shadowOf(w).wasOnPauseCalled() && shadowOf(w).wasOnResumeCalled());
    w.loadUrl("about:blank");
    // Answers the script evaluated on resume with the JSON string "0"; the activity then reloads
    // the home page.
    shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
    assertEquals("https://portal.example/", shadowOf(w).getLastLoadedUrl());
    w.loadUrl("about:blank");
    // The same callback answered a second time loads nothing, so about:blank stays: the reload
    // happens once.
    shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
    assertEquals("about:blank", shadowOf(w).getLastLoadedUrl());
  }

  @Test
  public void mainFrameLoadErrorShowsOfflinePage() {
    MainActivity a = launch(null);
    // The error argument is null because MainActivity reads only the request. A subresource
    // failure leaves the home page in place.
    shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), request(false), null);
    ShadowLooper.idleMainLooper();
    assertEquals("https://portal.example/", shadowOf(web(a)).getLastLoadedUrl());
    shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), request(true), null);
    ShadowLooper.idleMainLooper();
    assertEquals(OFFLINE, shadowOf(web(a)).getLastLoadedUrl());
  }

  private static WebResourceRequest request(final boolean mainFrame) {
    // A dynamic proxy answers only isForMainFrame with the given flag; every other method returns
    // null.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
  }

  @Test
  public void backGoesThroughHistoryThenFinishes() {
    // The manifest's enableOnBackInvokedCallback, which the build strips from aapt's copy.
    RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    MainActivity a = launch(null);
    shadowOf(web(a)).pushEntryToHistory("https://portal.example/");
    shadowOf(web(a)).pushEntryToHistory("https://portal.example/two");
    // Calls the callback MainActivity registered on the dispatcher from API 33 on, which is what a
    // system back gesture would reach.
    Runnable back = () -> a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
    // Two entries in history, so the first back goes back one page and the activity keeps running.
    back.run();
    assertEquals("https://portal.example/", web(a).getOriginalUrl());
    assertFalse(a.isFinishing());
    // No earlier page is left, so back finishes the activity.
    back.run();
    assertTrue(a.isFinishing());
  }

  @Test
  public void launchCreatesChannelAndAsksForNotifications() {
    MainActivity a = launch(null);
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel("qooli_default"));
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void newTokenReachesLivePageAndAgainAfterEachLoad() {
    MainActivity a = launch(null);
    // onNewToken reaches MainActivity.tokenRefreshed, which posts sendToken to the live activity's
    // UI thread.
    Robolectric.buildService(QooliMessagingService.class).create().get().onNewToken("tok-1");
    assertEquals("window.qooliPushToken&&window.qooliPushToken(\"tok-1\");", lastJs(a));
    // The token is kept, so each finished load evaluates the same script again.
    shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), "https://portal.example/");
    assertEquals("window.qooliPushToken&&window.qooliPushToken(\"tok-1\");", lastJs(a));
  }

  @Test
  public void messagePostsNotificationWhoseTapOpensUrl() {
    // The activity is launched first because it creates the "qooli_default" channel the service
    // posts on.
    launch(null);
    QooliMessagingService service = Robolectric.buildService(QooliMessagingService.class).create().get();
    service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("title", "Order")
        .addData("body", "Shipped").addData("url", "https://portal.example/o/1").build());
    List<Notification> posted = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    assertEquals(1, posted.size());
    Notification n = posted.get(0);
    assertEquals("Order", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Shipped", n.extras.getString(Notification.EXTRA_TEXT));
    // The notification's PendingIntent opens MainActivity with the message's url as the "url"
    // extra, the extra onCreate and onNewIntent read.
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("https://portal.example/o/1", open.getStringExtra("url"));
  }

  @Test
  public void notificationPayloadWinsOverDataText() {
    launch(null);
    Bundle b = new Bundle();
    // "gcm.n.e" set to "1" makes the bundle carry a notification payload, whose title is
    // "gcm.n.title".
    b.putString("gcm.n.e", "1");
    b.putString("gcm.n.title", "Payload");
    b.putString("title", "Data");
    QooliMessagingService service = Robolectric.buildService(QooliMessagingService.class).create().get();
    service.onMessageReceived(new RemoteMessage(b));
    Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Payload", n.extras.getString(Notification.EXTRA_TITLE));
    // The payload has no body, so the text is the empty string rather than the data's fields, and
    // with no url key the tap intent carries no url extra.
    assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(null, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
  }
}
