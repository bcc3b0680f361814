package org.bririto.mraab;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.bririto.cordova.devicepolicy.DevicePolicy;
import org.bririto.cordova.immersive.Immersive;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithBothPluginsFromConfigXml() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    PluginManager plugins =
        ((SystemWebView) content.getChildAt(0)).getCordovaWebView().getPluginManager();
    assertTrue(plugins.getPlugin("DevicePolicy") instanceof DevicePolicy);
    assertTrue(plugins.getPlugin("Immersive") instanceof Immersive);
  }
}
