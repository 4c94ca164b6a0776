/*
 * Exposes page-callable methods for sharing and gallery saving, plus static hooks the host
 * activity calls around loading and lifecycle. Each bridge call checks that the WebView is
 * currently on an allowed host, decodes base64 bytes, then either writes them to a cache folder
 * and hands a FileProvider URI to the system chooser, or stores them in the Pictures album via
 * MediaStore on Android 10+ and via a direct file write before that. Results come back twice: as
 * "ok"/"error:…" return strings and asynchronously through window.qooliShareResult or
 * window.qooliSaveResult. The static pageReady and resumeReloadDone flags are shared across all
 * instances and hooks.
 */
package com.wellafen.qooli;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// جسر المشاركة الأصلية للصفحة داخل WebView: مشاركة الصور وحفظها في المعرض.
//
// إضافةً إلى ذلك: خطافات دورة الحياة والتحميل:
//   • onResumeHook يستدعي qooliCheckBuild في الصفحة عبر JS ويعيد تحميل الصفحة مرة واحدة إن لم تستجب.
//   • showOffline يعرض صفحة offline.html المحلية.
//   • onPageFinishedHook يحذف أي Service Worker والكاشات القديمة مرة واحدة.
//   • openDeepLink يفتح رابطاً موثوقاً (أو الرئيسية) داخل الصفحة.
public class QooliShare {

  /**
   * Subfolder of the app cache that shareImage writes into; pruneOld empties it of stale files.
   */
  private static final String SHARE_DIR = "share";
  /**
   * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; older share files are deleted on the
   * next shareImage call.
   */
  private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
  /**
   * Album folder created under Pictures by both save routes.
   */
  private static final String ALBUM = "QOOLI";
  private static final int REQ_WRITE = 1006; // رقم طلب إذن الكتابة للمعرض (Android 9 فأقل)

  private final Activity activity;
  private final WebView web;

  // يستدعي qooliCheckBuild في الصفحة إن وُجدت ويُرجع '1' عند النجاح
  private static final String CHECK_BUILD_JS =
      "(function(){try{if(typeof window.qooliCheckBuild==='function'){window.qooliCheckBuild();return '1'}}catch(e){}return '0'})()";

  /**
   * Once set to true by onPageFinishedHook it is never cleared in this class; onResumeHook skips
   * its build check while it is false.
   */
  private static volatile boolean pageReady = false; // هل اكتمل تحميل صفحة؟
  /**
   * Static and never reset here, so the fallback reload in onResumeHook happens at most once per
   * process, however many resumes follow.
   */
  private static boolean resumeReloadDone = false;

  // يحذف الـ Service Worker والكاشات القديمة مرة واحدة فقط
  private static final String SW_RESET_JS =
      "(function(){try{if(!('serviceWorker' in navigator)) return;"
      + "if(localStorage.getItem('qooli_sw_reset_120')==='1') return;"
      + "localStorage.setItem('qooli_sw_reset_120','1');"
      + "navigator.serviceWorker.getRegistrations().then(function(rs){rs.forEach(function(r){try{r.unregister()}catch(e){}})}).catch(function(){});"
      + "if(window.caches&&caches.keys){caches.keys().then(function(ks){ks.forEach(function(k){try{caches.delete(k)}catch(e){}})}).catch(function(){})}"
      + "}catch(e){}})();";

  /**
   * A null web makes every origin check fail and silently drops all result callbacks.
   */
  public QooliShare(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
  }

  @JavascriptInterface
  public String canShare() {
    // Constant answer lets the page detect the bridge; it checks neither origin nor whether any
    // app can receive a share.
    return "1";
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public String shareImage(String base64, String filename, String mime, String text) {
    // Steps in order: origin check, decode, default mime, name fallback such as
    // "qooli-<millis>.jpg" for image/jpeg; "ok" only means the chooser was scheduled.
    if (!trustedNow()) return "error:untrusted_origin";
    byte[] data = decode(base64);
    if (data == null) return "error:bad_base64";
    if (mime == null || mime.length() == 0) mime = "image/png";
    String name = cleanName(filename);
    if (name == null) name = "qooli-" + System.currentTimeMillis() + extensionFor(mime);

    File dir = new File(activity.getCacheDir(), SHARE_DIR);
    // If the folder can't be created, the write below throws and the call returns
    // error:write_failed.
    if (!dir.exists()) dir.mkdirs();
    // Pruning runs before the write, so the new file is never removed by it; an existing file with
    // the same cleaned name is overwritten.
    pruneOld(dir);
    File out = new File(dir, name);
    try {
      FileOutputStream fos = new FileOutputStream(out);
      try { fos.write(data); fos.flush(); } finally { fos.close(); }
    } catch (Throwable t) {
      return "error:write_failed";
    }
    return deliver(out, mime, text);
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public String shareFile(String path, String mime, String text) {
    // An empty path reports not_found, the same as a missing file.
    if (path == null || path.length() == 0) return "error:not_found";
    File f = new File(path);
    if (!f.exists() || !f.isFile()) return "error:not_found";
    // Blocks sharing any file outside the app's own cache, files or external-files folders.
    if (!isInsideAppStorage(f)) return "error:not_allowed";
    if (mime == null || mime.length() == 0) mime = "image/png";
    return deliver(f, mime, text);
  }

  private String deliver(File file, final String mime, final String text) {
    Uri uri;
    try {
      // The authority is the package name plus ".fileprovider"; a file outside the provider's
      // configured paths throws here and yields provider_failed.
      uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    } catch (Throwable t) {
      return "error:provider_failed";
    }
    final Uri shareUri = uri;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        // Origin is re-read when the runnable actually runs, since the page may have navigated
        // after the bridge call returned.
        if (!trustedOrigin()) {
          shareResult(false, "untrusted_origin");
          return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, shareUri);
        if (text != null && text.length() > 0) send.putExtra(Intent.EXTRA_TEXT, text);
        // Attaching the URI as ClipData lets the read grant flag reach the target app chosen
        // through the chooser.
        send.setClipData(ClipData.newRawUri("qooli", shareUri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          activity.startActivity(Intent.createChooser(send, "مشاركة"));
          // Success means the chooser opened, not that the user finished sharing.
          shareResult(true, null);
        } catch (Throwable t) {
          shareResult(false, "no_app");
        }
      }
    });
    return "ok";
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public String saveImageToGallery(String base64, String filename) {
    if (!trustedNow()) return "error:untrusted_origin";
    byte[] data = decode(base64);
    if (data == null) return "error:bad_base64";
    String name = cleanName(filename);
    if (name == null) name = "qooli-" + System.currentTimeMillis() + ".png";
    // Mime is always image/png on this path, whatever the bytes are; the name is cleaned again
    // inside saveToGallery, which leaves it unchanged.
    String result = saveToGallery(activity, data, "image/png", name);
    if (!"ok".equals(result)) {
      // Only the reason goes to the page: "error:need_permission" becomes "need_permission", while
      // the return value keeps the full string.
      String err = result.startsWith("error:") ? result.substring(6) : result;
      saveResult(false, err, null);
      return result;
    }
    // The reported name is the cleaned name before any collision suffix the save routes may add.
    saveResult(true, null, name);
    return result;
  }

  /**
   * Shared by the bridge and saveDownloadToGallery: validates input, applies defaults, chooses the
   * storage route by API level, and turns any throw into error:write_failed.
   */
  public static String saveToGallery(Activity a, byte[] data, String mime, String filename) {
    if (a == null || data == null || data.length == 0) return "error:empty_image";
    if (mime == null || mime.length() == 0) mime = "image/png";
    String name = cleanName(filename);
    if (name == null) name = "qooli-" + System.currentTimeMillis() + ".png";
    try {
      // API 29 is Android 10, where writes to shared storage go through MediaStore instead of file
      // paths.
      if (Build.VERSION.SDK_INT >= 29) return saveViaMediaStore(a, data, mime, name);
      return saveLegacy(a, data, mime, name);
    } catch (Throwable t) {
      return "error:write_failed";
    }
  }

  /**
   * The row is inserted with IS_PENDING=1 so other apps don't see a half-written image, filled,
   * then published; any failure deletes the row so no empty entry remains.
   */
  private static String saveViaMediaStore(Activity a, byte[] data, String mime, String name) {
    ContentResolver cr = a.getContentResolver();
    String relPath = Environment.DIRECTORY_PICTURES + "/" + ALBUM + "/"; // MediaStore keeps the trailing slash
    name = freeMediaStoreName(cr, relPath, name); // يتحاشى الكتابة فوق صورة قديمة بنفس الاسم
    ContentValues cv = new ContentValues();
    cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
    cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
    cv.put(MediaStore.Images.Media.RELATIVE_PATH, relPath);
    cv.put(MediaStore.Images.Media.IS_PENDING, 1);
    Uri uri = null;
    try {
      uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) return "error:insert_failed";
      OutputStream os = cr.openOutputStream(uri);
      // A null stream leaves an empty inserted row, so it is removed before reporting failure.
      if (os == null) { cr.delete(uri, null, null); return "error:write_failed"; }
      try { os.write(data); os.flush(); } finally { os.close(); }
      ContentValues done = new ContentValues();
      done.put(MediaStore.Images.Media.IS_PENDING, 0);
      // Clearing IS_PENDING makes the image visible to gallery apps.
      cr.update(uri, done, null, null);
      return "ok";
    } catch (Throwable t) {
      try { if (uri != null) cr.delete(uri, null, null); } catch (Throwable ignore) {}
      return "error:write_failed";
    }
  }

  /**
   * Checks name, then name-2 up to name-38 in the album, e.g. taken "pic.png" becomes "pic-2.png";
   * past that a time-based suffix 0..99999 is used unchecked, and a failed query counts as free.
   */
  private static String freeMediaStoreName(ContentResolver cr, String relPath, String name) {
    String candidate = name;
    for (int i = 2; i < 40; i++) {
      boolean exists = false;
      Cursor c = null;
      try {
        c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
            MediaStore.Images.Media.RELATIVE_PATH + "=? AND " + MediaStore.Images.Media.DISPLAY_NAME + "=?",
            new String[]{relPath, candidate}, null);
        exists = (c != null && c.moveToFirst());
      } catch (Throwable ignore) {
      } finally { if (c != null) try { c.close(); } catch (Throwable ig) {} }
      if (!exists) return candidate;
      candidate = withSuffix(name, i);
    }
    return withSuffix(name, (int) (System.currentTimeMillis() % 100000));
  }

  private static String saveLegacy(Activity a, byte[] data, String mime, String name) {
    // Android 6 to 9 need the runtime storage permission; if it is missing, it is requested and
    // this call returns at once without saving, so the caller must save again after it is granted.
    if (Build.VERSION.SDK_INT >= 23) {
      if (a.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        try { a.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE); } catch (Throwable ignore) {}
        return "error:need_permission";
      }
    }
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
    // Fails only when the album folder is absent and can't be created.
    if (!dir.exists() && !dir.mkdirs()) return "error:write_failed";
    File out = new File(dir, freeFileName(dir, name));
    try {
      FileOutputStream fos = new FileOutputStream(out);
      try { fos.write(data); fos.flush(); } finally { fos.close(); }
    } catch (Throwable t) {
      return "error:write_failed";
    }
    try {
      // Scanning lets gallery apps index the new file; a scan failure still returns "ok" since the
      // file is already written.
      MediaScannerConnection.scanFile(a.getApplicationContext(),
          new String[]{out.getAbsolutePath()}, new String[]{mime}, null);
    } catch (Throwable ignore) {}
    return "ok";
  }

  /**
   * Checks name, then name-2 through name-39, falling back to an unchecked time-based suffix.
   */
  private static String freeFileName(File dir, String name) {
    if (!new File(dir, name).exists()) return name;
    for (int i = 2; i < 40; i++) {
      File f = new File(dir, withSuffix(name, i));
      if (!f.exists()) return f.getName();
    }
    return withSuffix(name, (int) (System.currentTimeMillis() % 100000));
  }

  /**
   * Inserts the number before the last dot: ("photo.png", 3) gives "photo-3.png"; with no dot or a
   * leading dot (".png") it is appended, giving ".png-3".
   */
  private static String withSuffix(String name, int num) {
    int dot = name.lastIndexOf('.');
    if (dot <= 0) return name + "-" + num;
    return name.substring(0, dot) + "-" + num + name.substring(dot);
  }

  // ترويسات تمنع التخزين المؤقت عند التحميل
  private static Map<String, String> noCacheHeaders() {
    Map<String, String> h = new HashMap<String, String>();
    h.put("Cache-Control", "no-cache");
    h.put("Pragma", "no-cache");
    return h;
  }

  // يحمّل الرابط إن كان موثوقاً وإلا الرئيسية، دون تخزين مؤقت
  public static void loadDocument(Activity a, WebView wv, String url) {
    if (wv == null) return;
    // A null or untrusted url is replaced by the home page.
    if (!isTrustedUrl(url)) url = "https://portal.example/";
    try {
      wv.loadUrl(url, noCacheHeaders());
    } catch (Throwable t) {
      // Retries without the extra headers if the header variant throws.
      try { wv.loadUrl(url); } catch (Throwable ignore) {}
    }
  }

  /**
   * Appends " QOOLI/<versionName>" once; the contains check stops repeat calls from stacking it,
   * and an unreadable version still adds the marker as " QOOLI/".
   */
  public static void appendUserAgent(Activity a, WebView wv) {
    if (wv == null) return;
    String ver = "";
    try { ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Throwable ignore) {}
    if (ver == null) ver = "";
    try {
      String ua = wv.getSettings().getUserAgentString();
      if (ua == null) ua = "";
      if (!ua.contains(" QOOLI/")) {
        wv.getSettings().setUserAgentString(ua + " QOOLI/" + ver);
      }
    } catch (Throwable ignore) {}
  }

  // يوقف الصفحة مؤقتاً عند إيقاف النشاط
  public static void onPauseHook(Activity a, WebView wv) {
    if (wv == null) return;
    try { wv.onPause(); } catch (Throwable ignore) {}
  }

  // عند العودة إلى التطبيق: يستأنف الصفحة + يتحقق من الـ build المنشور عبر الصفحة
  public static void onResumeHook(final Activity a, final WebView wv) {
    if (wv == null) return;
    try { wv.onResume(); } catch (Throwable ignore) {}
    // Before any page has finished loading, neither the check nor the one-time reload is
    // attempted.
    if (!pageReady) return; // لم يكتمل تحميل أي صفحة بعد
    try {
      wv.evaluateJavascript(CHECK_BUILD_JS, new ValueCallback<String>() {
        @Override public void onReceiveValue(String res) {
          // evaluateJavascript hands back the JSON-encoded result, so success arrives as "\"1\"",
          // hence contains rather than equals; null or "\"0\"" falls through.
          if (res != null && res.contains("1")) return; // الصفحة تولّت الفحص — لا حاجة لإعادة التحميل
          if (resumeReloadDone) return;
          resumeReloadDone = true;
          try {
            String cur = wv.getUrl();
            // An http(s) page is reloaded without cache; anything else, such as the offline asset
            // or about:blank, is replaced by the home page.
            if (cur != null && cur.startsWith("http")) wv.loadUrl(cur, noCacheHeaders());
            else wv.loadUrl("https://portal.example/", noCacheHeaders());
          } catch (Throwable ignore) {}
        }
      });
    } catch (Throwable ignore) {}
  }

  // يعرض صفحة offline.html المحلية إن لم تكن معروضة أصلاً
  public static void showOffline(final Activity a, final WebView wv) {
    if (wv == null) return;
    a.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          String cur = wv.getUrl();
          // The prefix match keeps the offline page from reloading itself, even with a query or
          // fragment appended.
          if (cur == null || !cur.startsWith("file:///android_asset/offline.html")) {
            wv.loadUrl("file:///android_asset/offline.html");
          }
        } catch (Throwable ignore) {}
      }
    });
  }

  // بعد اكتمال تحميل الصفحة: يحذف Service Worker والكاشات القديمة مرة واحدة
  public static void onPageFinishedHook(Activity a, WebView wv) {
    // Set before the null check, so the flag flips even without a WebView.
    pageReady = true;
    if (wv == null) return;
    try { wv.evaluateJavascript(SW_RESET_JS, null); } catch (Throwable ignore) {}
  }

  // يفتح رابطاً موثوقاً (وإلا الرئيسية) داخل الصفحة
  public static void openDeepLink(final Activity a, final WebView wv, String url) {
    if (wv == null) return;
    // The trust decision is made on the calling thread before the load is posted.
    final String target = isTrustedUrl(url) ? url : "https://portal.example/";
    a.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          String cur = wv.getUrl();
          // نفس المستند: نمرّ بصفحة فارغة أولاً لفرض التحميل من جديد
          if (cur != null && sameDocument(cur, target)) wv.loadUrl("about:blank");
          wv.loadUrl(target);
        } catch (Throwable t) {
          try { wv.loadUrl(target); } catch (Throwable ignore) {}
        }
      }
    });
  }

  // هل الرابطان لنفس المستند (بتجاهل الجزء بعد #)؟
  static boolean sameDocument(String a, String b) {
    try {
      String x = stripFragment(a);
      String y = stripFragment(b);
      if (x == null || !x.equals(y)) return false;
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  static String stripFragment(String url) {
    // Null in gives null out; a URL without '#' is returned unchanged.
    if (url == null) return null;
    int h = url.indexOf('#');
    return h < 0 ? url : url.substring(0, h);
  }

  // ─── مساعدات ───────────────────────────────────────────────────────────────
  static byte[] decode(String b64) {
    if (b64 == null || b64.length() == 0) return null;
    int comma = b64.indexOf(',');
    // Accepts a data URL as well: "data:image/png;base64,<payload>" is cut to "<payload>"; plain
    // base64 passes through.
    if (b64.startsWith("data:") && comma > 0) b64 = b64.substring(comma + 1);
    try {
      // Base64.DEFAULT throws on malformed input, caught below; a zero-length result is also
      // treated as a failure.
      byte[] d = Base64.decode(b64, Base64.DEFAULT);
      return (d == null || d.length == 0) ? null : d;
    } catch (Throwable t) { return null; }
  }

  /**
   * Requires https and an exact host from the three listed; getHost excludes the port, so a port
   * doesn't affect the match.
   */
  public static boolean isTrustedUrl(String url) {
    if (url == null) return false;
    try {
      Uri u = Uri.parse(url);
      String scheme = u.getScheme() == null ? "" : u.getScheme();
      String host = u.getHost() == null ? "" : u.getHost();
      return "https".equals(scheme)
          && ("portal.example".equals(host) || "www.portal.example".equals(host) || "portal-hosting.example".equals(host));
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Bridge methods run on a background thread while WebView.getUrl belongs on the UI thread, so
   * the check is posted there and awaited for up to 1500 ms.
   */
  private boolean trustedNow() {
    if (Looper.myLooper() == Looper.getMainLooper()) return trustedOrigin();
    final CountDownLatch latch = new CountDownLatch(1);
    // The one-element array lets the runnable hand its answer back; countDown before await returns
    // makes the write visible here.
    final boolean[] ok = new boolean[] { false };
    try {
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          try { ok[0] = trustedOrigin(); } catch (Throwable ignore) {}
          latch.countDown();
        }
      });
      // The await result is ignored: on timeout ok[0] is still false, so the origin counts as
      // untrusted.
      latch.await(1500, TimeUnit.MILLISECONDS);
    } catch (Throwable t) {
      return false;
    }
    return ok[0];
  }

  private boolean trustedOrigin() {
    try {
      if (web == null) return false;
      String url = web.getUrl();
      if (url == null) return false;
      Uri u = Uri.parse(url);
      String scheme = u.getScheme() == null ? "" : u.getScheme();
      String host = u.getHost() == null ? "" : u.getHost();
      // Unlike isTrustedUrl, the current page may also be on plain http for the same three hosts.
      return ("https".equals(scheme) || "http".equals(scheme))
          && ("portal.example".equals(host) || "www.portal.example".equals(host) || "portal-hosting.example".equals(host));
    } catch (Throwable t) {
      return false;
    }
  }

  private boolean isInsideAppStorage(File f) {
    try {
      // Canonical paths resolve ".." and symlinks before the prefix comparison, so "cache/../x" is
      // judged by where it really points.
      String path = f.getCanonicalPath();
      String cache = activity.getCacheDir().getCanonicalPath();
      String files = activity.getFilesDir().getCanonicalPath();
      String ext = activity.getExternalFilesDir(null) == null ? null : activity.getExternalFilesDir(null).getCanonicalPath();
      return path.startsWith(cache) || path.startsWith(files) || (ext != null && path.startsWith(ext));
    } catch (Throwable t) {
      return false;
    }
  }

  private void shareResult(boolean ok, String error) {
    emit("qooliShareResult", ok, error, null);
  }

  private void saveResult(boolean ok, String error, String name) {
    emit("qooliSaveResult", ok, error, name);
  }

  private void emit(String fn, boolean ok, String error, String name) {
    try {
      if (web == null) return;
      StringBuilder sb = new StringBuilder();
      // Builds e.g. window.qooliSaveResult&&window.qooliSaveResult({ok:true,name:"a.png"}); the
      // guard makes it a no-op when the page lacks the function.
      sb.append("window.").append(fn).append("&&window.").append(fn).append("({ok:").append(ok ? "true" : "false");
      if (error != null) sb.append(",error:\"").append(error).append("\"");
      // Double quotes are removed from the name so it can't end the JS string literal early.
      if (name != null) sb.append(",name:\"").append(name.replace("\"", "")).append("\"");
      sb.append("});");
      final String code = sb.toString();
      // Posting runs the script on the WebView's thread, whichever thread emit was called from.
      web.post(new Runnable() {
        @Override public void run() {
          try { web.evaluateJavascript(code, null); } catch (Throwable ignore) {}
        }
      });
    } catch (Throwable ignore) {}
  }

  private void pruneOld(File dir) {
    try {
      File[] files = dir.listFiles();
      if (files == null) return;
      long now = System.currentTimeMillis();
      for (int i = 0; i < files.length; i++) {
        // Age is judged by modification time; failed deletes are ignored and retried on the next
        // call.
        if (now - files[i].lastModified() > MAX_AGE_MS) files[i].delete();
      }
    } catch (Throwable ignore) {}
  }

  private static String cleanName(String name) {
    if (name == null || name.length() == 0) return null;
    // يُبقي الحروف (ومنها العربية) والأرقام و . _ - ويستبدل ما سواها بـ _
    String safe = name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
    if (safe.length() == 0) return null;
    // Over 80 characters, the last 80 are kept so the extension survives.
    if (safe.length() > 80) safe = safe.substring(safe.length() - 80);
    return safe;
  }

  private String extensionFor(String mime) {
    if (mime == null) return ".png";
    // Substring matching: "image/jpeg" gives ".jpg"; any unrecognised type gives ".png".
    if (mime.contains("jpeg") || mime.contains("jpg")) return ".jpg";
    if (mime.contains("webp")) return ".webp";
    if (mime.contains("gif")) return ".gif";
    return ".png";
  }

  // يحفظ بايتات منزّلة في المعرض ويعرض تنبيهاً قصيراً.
  // يُرجع true عند النجاح.
  public static boolean saveDownloadToGallery(Activity a, byte[] data, String mime, String name) {
    // Failures, including a pending permission request, return false without a toast.
    String result = saveToGallery(a, data, mime, name);
    if ("ok".equals(result)) {
      toast(a, "اتحفظت في صور الجهاز");
      return true;
    } else {
      return false;
    }
  }

  private static void toast(final Activity a, final String msg) {
    try {
      // Posted to the UI thread so callers on any thread can show it.
      a.runOnUiThread(new Runnable() {
        @Override public void run() {
          try { Toast.makeText(a, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {}
        }
      });
    } catch (Throwable ignore) {}
  }
}
