package org.bririto.mraab;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;

/** Test helper: reaches the app's Cordova through the framework's public API. */
public final class RunningApp {
  private RunningApp() {
  }

  /** The Cordova web view that the activity shows, whose plugin manager holds the plugins. */
  public static CordovaWebView cordovaWebView(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((SystemWebView) content.getChildAt(0)).getCordovaWebView();
  }

  /** Keeps what a plugin sends back, as the JavaScript caller would get it. */
  public static class Replies extends CallbackContext {
    public final List<PluginResult> results = new ArrayList<>();

    public Replies() {
      super("callback1", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      results.add(result);
    }

    public PluginResult last() {
      return results.get(results.size() - 1);
    }
  }
}
