/*
 * Checks that a started MainActivity has loaded both plugins, DevicePolicy and Immersive, through
 * Cordova's plugin manager under the service names the other tests look up.
 */
package org.bririto.mraab;

import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginManager;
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
    PluginManager plugins = RunningApp.cordovaWebView(activity).getPluginManager();
    // instanceof fails on null as well, so this also catches a plugin that is missing.
    assertTrue(plugins.getPlugin("DevicePolicy") instanceof DevicePolicy);
    assertTrue(plugins.getPlugin("Immersive") instanceof Immersive);
  }
}
