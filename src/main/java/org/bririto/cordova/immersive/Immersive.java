/*
 * Hides or shows the system bars when the web layer calls the "enable" or "disable" action, and
 * keeps the WebView's margins in step with the window insets. setImmersive stores the mode in a
 * shared flag and then runs applyImmersive on the UI thread. applyImmersive sets bar visibility
 * and the cutout mode, installs a single insets listener on the WebView's FrameLayout parent, and
 * requests a new insets pass. The listener reads the flag on every pass, so later toggles reuse
 * it. Preferences read once in pluginInitialize decide whether margins are reserved outside
 * immersive mode.
 */
package org.bririto.cordova.immersive;

import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Immersive extends CordovaPlugin {

    private static final String TAG = "PeekImmersive";

    private boolean immersive = false;
    private boolean insetListenerInstalled = false;
    private boolean canEdgeToEdge = false;
    private boolean isFullScreen = false;

    @Override
    protected void pluginInitialize() {
        // True only when the preference is set and the device runs API 35 or newer.
        canEdgeToEdge = preferences.getBoolean("AndroidEdgeToEdge", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
        // Either preference name turns fullscreen on.
        isFullScreen = preferences.getBoolean("Fullscreen", false)
                || preferences.getBoolean("SetFullscreen", false);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if ("enable".equals(action)) {
            setImmersive(true, callbackContext);
            return true;
        }
        if ("disable".equals(action)) {
            setImmersive(false, callbackContext);
            return true;
        }
        // Returning false for any other action lets Cordova report it as unknown.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (immersive) {
            cordova.getActivity().runOnUiThread(this::applyImmersive);
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (immersive) {
            cordova.getActivity().runOnUiThread(this::applyImmersive);
        }
    }

    private void setImmersive(boolean enabled, CallbackContext callbackContext) {
        // The flag is set before posting, so the listener and lifecycle hooks see the new mode;
        // success is sent only after the UI work has run.
        immersive = enabled;
        cordova.getActivity().runOnUiThread(() -> {
            applyImmersive();
            callbackContext.success();
        });
    }

    private void applyImmersive() {
        Window window = cordova.getActivity().getWindow();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());

        if (immersive) {
            // Swiping shows the bars briefly without leaving immersive mode.
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        // In immersive mode let the content extend into the display cutout area.
        lp.layoutInDisplayCutoutMode = immersive
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        window.setAttributes(lp);

        // The listener is installed after the window settings change, and the insets request makes
        // it run at once with the current flag.
        installInsetListener();
        FrameLayout root = getRootLayout();
        if (root != null) {
            ViewCompat.requestApplyInsets(root);
        }
    }

    private void installInsetListener() {
        // If the root is missing, the installed flag stays false, so a later applyImmersive call
        // tries again.
        if (insetListenerInstalled) return;
        FrameLayout root = getRootLayout();
        if (root == null) return;

        View view = webView.getView();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            try {
                // Merges system bars and cutout, taking the larger inset on each side.
                Insets bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                // In immersive mode all margins stay 0, so the WebView covers the whole window,
                // including the cutout.
                int top = 0, left = 0, right = 0, bottom = 0;
                if (!immersive) {
                    View statusBar = getStatusBarView(root);
                    // Outside immersive mode, with neither preference set and bar insets of top 80
                    // and bottom 48, the margins become top 80 and bottom 48; a tagged status bar
                    // set to GONE keeps top at 0.
                    if ((statusBar == null || statusBar.getVisibility() != View.GONE)
                            && !canEdgeToEdge && !isFullScreen) {
                        top = bars.top;
                    }
                    if (!canEdgeToEdge && !isFullScreen) bottom = bars.bottom;
                    if (!canEdgeToEdge && !isFullScreen) {
                        left = bars.left;
                        right = bars.right;
                    }
                }
                // The cast holds because the parent found by getRootLayout is a FrameLayout.
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) view.getLayoutParams();
                params.setMargins(left, top, right, bottom);
                view.setLayoutParams(params);

                View statusBar = getStatusBarView(root);
                if (statusBar != null) {
                    // The tagged status bar view is resized to exactly the top margin, filling the
                    // gap above the WebView; it has height 0 in immersive mode.
                    statusBar.setLayoutParams(
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    top,
                                    Gravity.TOP));
                }
            } catch (Throwable t) {
                // Failures are only logged, and the insets are still returned unconsumed.
                Log.e(TAG, "insetListener threw", t);
            }
            return insets;
        });
        insetListenerInstalled = true;
        Log.d(TAG, "installInsetListener: installed");
    }

    /**
     * Returns null when the WebView's parent is not a FrameLayout, and then no listener is
     * installed.
     */
    private FrameLayout getRootLayout() {
        View view = webView.getView();
        ViewParent parent = view.getParent();
        if (parent instanceof FrameLayout) {
            return (FrameLayout) parent;
        }
        return null;
    }

    private View getStatusBarView(FrameLayout root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Matches the first child whose tag equals "statusBarView".
            if ("statusBarView".equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }
}
