package com.wellafen.qooli;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app in Robolectric, its host here: launches MainActivity, with -Durl=... as the
// "url" extra when given, and prints the URL it loaded and its user agent. Not part of the tests:
// mvn -B test -Dtest=StartApp -Durl=https://portal.example/offers
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    Intent i = new Intent(Intent.ACTION_MAIN);
    if (System.getProperty("url") != null) i.putExtra("url", System.getProperty("url"));
    MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("user agent: " + web.getSettings().getUserAgentString());
  }
}
