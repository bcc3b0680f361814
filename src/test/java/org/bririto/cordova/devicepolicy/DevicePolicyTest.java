/*
 * Robolectric tests that drive the DevicePolicy plugin through its public execute method and check
 * what it sends back to the caller. Each test sets up the shadowed DevicePolicyManager, calls one
 * action and reads the last reply that Replies collected. For actions that open a system screen,
 * the plugin first answers with a kept, empty result. The test then takes that screen's intent and
 * hands a result code back through the activity, which Cordova routes to the plugin for the final
 * reply. Tests of chained screens repeat this step once per screen, in order.
 */
package org.bririto.cordova.devicepolicy;

import static android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN;
import static android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
import static android.app.admin.DevicePolicyManager.ACTION_START_ENCRYPTION;
import static android.app.admin.DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
import static android.app.admin.DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.bririto.mraab.MainActivity;
import org.bririto.mraab.RunningApp;
import org.bririto.mraab.RunningApp.Replies;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicePolicyTest {
  /**
   * Collects every PluginResult the plugin sends, so a test can look at the last one or check that
   * none came.
   */
  private final Replies replies = new Replies();
  private MainActivity activity;
  private CordovaPlugin plugin;
  private ShadowDevicePolicyManager devicePolicy;
  private ComponentName admin;

  @Before
  public void startApp() {
    // setup() runs the activity through create, start and resume, so Cordova has loaded the
    // plugins named in config.xml before any test calls them.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    plugin = RunningApp.cordovaWebView(activity).getPluginManager().getPlugin("DevicePolicy");
    devicePolicy = shadowOf(activity.getSystemService(DevicePolicyManager.class));
    // The admin component the plugin is expected to put in the add-admin intent and to find active
    // on the shadow.
    admin = new ComponentName(activity, DevicePolicyReceiver.class);
  }

  /**
   * The returned boolean is execute's own, which is false when the plugin does not know the
   * action.
   */
  private boolean call(String action, String args) throws JSONException {
    return plugin.execute(action, new JSONArray(args), replies);
  }

  private JSONObject reply(PluginResult.Status status) throws JSONException {
    // getStatus() gives the status as an int, so it is compared against the enum's ordinal.
    assertEquals(status.ordinal(), replies.last().getStatus());
    return new JSONObject(replies.last().getMessage());
  }

  private void assertPending() {
    // An empty result with keepCallback set means the plugin holds the callback open until a
    // screen it started returns.
    assertEquals(PluginResult.Status.NO_RESULT.ordinal(), replies.last().getStatus());
    assertTrue(replies.last().getKeepCallback());
  }

  /** Checks the screen the plugin opened, then hands its result back through the activity. */
  private Intent finishScreen(String action, int resultCode) {
    // Takes and removes the next intent started for a result, so a second call sees the screen
    // started after it, or null.
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(action, intent.getAction());
    shadowOf(activity).receiveResult(intent, resultCode, null);
    return intent;
  }

  @Test
  public void getStatusReportsTheDevice() throws JSONException {
    // The shadow reports whatever is set here, so these values flow straight into the status
    // reply.
    devicePolicy.setActiveAdmin(admin);
    devicePolicy.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
    devicePolicy.setPasswordComplexity(PASSWORD_COMPLEXITY_LOW);
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);

    assertTrue(call("getStatus", "[]"));
    JSONObject status = reply(PluginResult.Status.OK);
    assertTrue(status.getBoolean("isAdminActive"));
    assertTrue(status.getBoolean("isPasswordSufficient"));
    assertEquals(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER,
        status.getInt("encryptionStatus"));
    assertEquals(Build.VERSION.SDK_INT, status.getInt("sdkVersion"));
    // Only FACE is switched on, so the feature list must hold exactly that one entry.
    assertEquals(new JSONArray().put(PackageManager.FEATURE_FACE).toString(),
        status.getJSONArray("availableFeatures").toString());
    assertEquals(PASSWORD_COMPLEXITY_LOW, status.getInt("passwordComplexity"));
  }

  @Test
  public void setSettingsRequiresTheGivenComplexity() throws JSONException {
    devicePolicy.setPasswordComplexity(PASSWORD_COMPLEXITY_LOW);
    // With the device at LOW and MEDIUM asked for in the second argument, the reply must report
    // the password as not sufficient.
    assertTrue(call("setSettings", "[1, " + PASSWORD_COMPLEXITY_MEDIUM + "]"));
    assertFalse(reply(PluginResult.Status.OK).getBoolean("isPasswordSufficient"));
    // PluginManager answers a JSONException from execute with Cordova's JSON error.
    assertThrows(JSONException.class, () -> call("setSettings", "[1]"));
  }

  @Test
  public void beforeApi29ComplexityIsNotAsked() throws JSONException {
    devicePolicy.setPasswordComplexity(PASSWORD_COMPLEXITY_LOW);
    // Pretends to run on API 28, where the reply leaves out passwordComplexity and the LOW device
    // still counts as sufficient.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    call("setSettings", "[1, " + PASSWORD_COMPLEXITY_MEDIUM + "]");
    JSONObject status = reply(PluginResult.Status.OK);
    assertTrue(status.getBoolean("isPasswordSufficient"));
    assertFalse(status.has("passwordComplexity"));
  }

  @Test
  public void setAdminActiveWhenActiveRepliesAtOnce() throws JSONException {
    devicePolicy.setActiveAdmin(admin);
    call("setAdminActive", "[]");
    assertTrue(reply(PluginResult.Status.OK).getBoolean("isAdminActive"));
    // Null proves no admin screen was opened when the admin was already active.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void setAdminActiveCancelledGivesError() throws JSONException {
    call("setAdminActive", "[]");
    assertPending();
    Intent intent = finishScreen(ACTION_ADD_DEVICE_ADMIN, Activity.RESULT_CANCELED);
    // The add-admin screen must name this app's receiver as the admin to enable.
    assertEquals(admin, intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    assertFalse(reply(PluginResult.Status.ERROR).getBoolean("isAdminActive"));
  }

  @Test
  public void setAdminActiveWithSufficientPasswordGivesOk() throws JSONException {
    devicePolicy.setActivePasswordSufficient(true);
    call("setAdminActive", "[]");
    // A result code alone does not change the shadow, so the admin is made active here, as the
    // system screen would do.
    devicePolicy.setActiveAdmin(admin);
    finishScreen(ACTION_ADD_DEVICE_ADMIN, Activity.RESULT_OK);
    assertTrue(reply(PluginResult.Status.OK).getBoolean("isAdminActive"));
  }

  @Test
  public void setAdminActiveWithInsufficientPasswordAsksForOne() throws JSONException {
    call("setAdminActive", "[]");
    // The admin screen succeeds but the password is not sufficient, so the plugin must still be
    // pending and open the new-password screen next.
    finishScreen(ACTION_ADD_DEVICE_ADMIN, Activity.RESULT_OK);
    assertPending();
    finishScreen(ACTION_SET_NEW_PASSWORD, Activity.RESULT_OK);
    reply(PluginResult.Status.OK);
  }

  @Test
  public void setPasswordSufficientWhenSufficientRepliesAtOnce() throws JSONException {
    devicePolicy.setActivePasswordSufficient(true);
    call("setPasswordSufficient", "[]");
    reply(PluginResult.Status.OK);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void setPasswordSufficientCancelledGivesError() throws JSONException {
    call("setPasswordSufficient", "[]");
    assertPending();
    Intent intent = finishScreen(ACTION_SET_NEW_PASSWORD, Activity.RESULT_CANCELED);
    // No complexity was set through setSettings, so the password screen carries no complexity
    // extra.
    assertFalse(intent.hasExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY));
    reply(PluginResult.Status.ERROR);
  }

  @Test
  public void requestPasswordChangeAsksForTheRequiredComplexity() throws JSONException {
    call("setSettings", "[1, " + PASSWORD_COMPLEXITY_MEDIUM + "]");
    // This call replies OK at once, without waiting for the screen it opens.
    call("requestPasswordChange", "[]");
    reply(PluginResult.Status.OK);
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(ACTION_SET_NEW_PASSWORD, intent.getAction());
    assertEquals(PASSWORD_COMPLEXITY_MEDIUM,
        intent.getIntExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, -1));
  }

  @Test
  public void setStorageEncryptionUnsupportedOrActivatingGivesError() throws JSONException {
    // Both statuses must end in an error that reports the status, without opening any screen.
    for (int status : new int[] {DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED,
        DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING}) {
      devicePolicy.setStorageEncryptionStatus(status);
      call("setStorageEncryption", "[]");
      assertEquals(status, reply(PluginResult.Status.ERROR).getInt("encryptionStatus"));
    }
    // A single check after the loop covers both iterations, because a screen started in either
    // would still be queued here.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void setStorageEncryptionInactiveEncryptsThenActivatesAdmin() throws JSONException {
    devicePolicy.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
    call("setStorageEncryption", "[]");
    assertPending();
    // From INACTIVE the plugin opens the encryption screen first and stays pending after it, going
    // on to the admin screen.
    finishScreen(ACTION_START_ENCRYPTION, Activity.RESULT_OK);
    assertPending();
    devicePolicy.setActivePasswordSufficient(true);
    finishScreen(ACTION_ADD_DEVICE_ADMIN, Activity.RESULT_OK);
    reply(PluginResult.Status.OK);
  }

  @Test
  public void setStorageEncryptionWhenEncryptedGoesOnAsSetAdminActive() throws JSONException {
    // Already encrypted storage skips the encryption screen, so the first screen is the admin one
    // and cancelling it fails as setAdminActive does.
    devicePolicy.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
    call("setStorageEncryption", "[]");
    assertPending();
    finishScreen(ACTION_ADD_DEVICE_ADMIN, Activity.RESULT_CANCELED);
    reply(PluginResult.Status.ERROR);
  }

  @Test
  public void unknownActionIsRefused() throws JSONException {
    // An unknown action returns false and sends nothing, leaving the error reply to Cordova.
    assertFalse(call("lock", "[]"));
    assertTrue(replies.results.isEmpty());
  }
}
