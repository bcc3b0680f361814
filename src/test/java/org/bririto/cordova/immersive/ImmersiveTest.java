/*
 * Robolectric tests of the Immersive plugin's enable and disable actions. The tests check which
 * system bars the window asks to show, the display cutout mode, and the margins the web view gets
 * once insets are applied. Because Robolectric's own insets are zero, marginsUnderInsets sends
 * fixed insets to the web view's parent and reads the margins that result. Other tests vary
 * Cordova preferences and the API level. The ActivityController is kept so a test can pause,
 * resume and rotate the running activity.
 */
package org.bririto.cordova.immersive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.bririto.mraab.MainActivity;
import org.bririto.mraab.RunningApp;
import org.bririto.mraab.RunningApp.Replies;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveTest {
  /**
   * Mask for the status and navigation bars: 0 after masking means both are hidden, BARS means
   * both are shown.
   */
  private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
  /** Left from the cutout, the others from the system bars, as marginsUnderInsets hands them in. */
  private static final int[] INSET_MARGINS = {30, 24, 10, 48};
  /**
   * Margins expected when the web view draws under the bars and cutout.
   */
  private static final int[] NO_MARGINS = {0, 0, 0, 0};

  private final Replies replies = new Replies();
  /**
   * Kept as a controller rather than an activity so tests can drive the lifecycle and
   * configuration changes.
   */
  private ActivityController<MainActivity> app;
  private CordovaWebView cordovaWebView;

  @Before
  public void startApp() {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    cordovaWebView = RunningApp.cordovaWebView(app.get());
  }

  private boolean call(String action) throws JSONException {
    return cordovaWebView.getPluginManager().getPlugin("Immersive")
        .execute(action, new JSONArray(), replies);
  }

  private void succeeds(String action) throws JSONException {
    assertTrue(call(action));
    assertEquals(PluginResult.Status.OK.ordinal(), replies.last().getStatus());
  }

  private Window window() {
    return app.get().getWindow();
  }

  private int visibleBars() {
    // Only the bar bits are kept, so other requested types such as the IME do not affect the
    // comparison.
    return window().getInsetsController().getRequestedVisibleTypes() & BARS;
  }

  /** Robolectric's insets are 0: hands the web view's parent insets of its own. */
  private int[] marginsUnderInsets() {
    // Runs queued main-thread work first, so changes the plugin posted are in place before the
    // insets arrive.
    shadowOf(Looper.getMainLooper()).idle();
    View view = cordovaWebView.getView();
    // Cutout 30 on the left where the bars give 0; bars 24 top, 10 right, 48 bottom, matching
    // INSET_MARGINS side by side.
    ViewCompat.dispatchApplyWindowInsets((View) view.getParent(), new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 10, 48))
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
        .build());
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
    // Returned in left, top, right, bottom order to line up with the margin constants.
    return new int[] {params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin};
  }

  @Test
  public void enableHidesTheBarsAndFillsTheScreen() throws JSONException {
    succeeds("enable");
    assertEquals(0, visibleBars());
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        window().getInsetsController().getSystemBarsBehavior());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
        window().getAttributes().layoutInDisplayCutoutMode);
    assertArrayEquals(NO_MARGINS, marginsUnderInsets());
  }

  @Test
  public void disableShowsTheBarsAndKeepsTheWebViewClearOfThem() throws JSONException {
    succeeds("enable");
    succeeds("disable");
    assertEquals(BARS, visibleBars());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
        window().getAttributes().layoutInDisplayCutoutMode);
    // After disable the web view stays clear of both the bars and the cutout, so it gets the left
    // 30 from the cutout and the rest from the bars.
    assertArrayEquals(INSET_MARGINS, marginsUnderInsets());
  }

  @Test
  public void fullscreenOrEdgeToEdgeLeavesNoMargins() throws JSONException {
    for (String preference : new String[] {"Fullscreen", "SetFullscreen", "AndroidEdgeToEdge"}) {
      // A fresh app for each preference keeps the one set in the last loop from carrying over.
      startApp();
      cordovaWebView.getPreferences().set(preference, true);
      succeeds("disable");
      assertArrayEquals(preference, NO_MARGINS, marginsUnderInsets());
    }
  }

  @Test
  public void edgeToEdgeBeforeApi35KeepsTheMargins() throws JSONException {
    // At API 34 the AndroidEdgeToEdge preference must not remove the margins.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
    cordovaWebView.getPreferences().set("AndroidEdgeToEdge", true);
    succeeds("disable");
    assertArrayEquals(INSET_MARGINS, marginsUnderInsets());
  }

  @Test
  public void resumeAndRotationHideTheBarsAgainWhileEnabled() throws JSONException {
    // Before enable, a resume must leave the bars as they were.
    app.pause().resume();
    assertEquals(BARS, visibleBars());

    succeeds("enable");
    MainActivity activity = app.get();
    // The bars are shown by hand so the next step can prove that resuming hides them again.
    window().getInsetsController().show(BARS);
    app.pause().resume();
    assertEquals(0, visibleBars());

    window().getInsetsController().show(BARS);
    Configuration rotated = new Configuration(activity.getResources().getConfiguration());
    rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
    app.configurationChange(rotated);
    // The same activity instance shows that the rotation did not recreate it, so the bars were
    // hidden again by the running plugin.
    assertSame(activity, app.get());
    assertEquals(0, visibleBars());
  }

  @Test
  public void unknownActionIsRefused() throws JSONException {
    assertFalse(call("toggle"));
    assertTrue(replies.results.isEmpty());
  }
}
