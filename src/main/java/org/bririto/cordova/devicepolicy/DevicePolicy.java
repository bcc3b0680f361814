/*
 * Lets JavaScript check and drive Android device-admin activation, screen-lock strength and
 * storage encryption through a Cordova plugin. execute sends each action to a handler that either
 * replies at once with the status object from getStatusInfo, or sends a kept NO_RESULT and opens a
 * system settings screen. onActivityResult then sends the final reply, sometimes opening another
 * screen first. Every execute call overwrites the shared callbackContext, and onActivityResult
 * replies through whichever context the latest call stored. requiredPasswordComplexity starts at 0
 * until setSettings runs, so isPasswordSufficient and requestPasswordChange use 0 before then.
 */
package org.bririto.cordova.devicepolicy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicePolicy extends CordovaPlugin {
  private static final String TAG = "DevicePolicy";
  /**
   * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
   * which system screen has returned.
   */
  private static final int REQUEST_NEW_PASSWORD = 2;
  private static final int REQUEST_ADMIN_ACTIVE = 1;
  private static final int REQUEST_STORAGE_ENCRYPTION = 3;
  /**
   * Stored by each execute call and reused later by onActivityResult, so deferred replies go
   * through this field rather than a per-call context.
   */
  private CallbackContext callbackContext;
  private CordovaInterface cordova;
  private ComponentName componentName;
  private DevicePolicyManager devicePolicyManager;
  private PackageManager packageManager;
  /**
   * Minimum complexity given to setSettings; with the default 0, any current complexity counts as
   * sufficient.
   */
  private int requiredPasswordComplexity;

  @SuppressLint("LongLogTag")
  public DevicePolicy() {
    Log.d(TAG, "DevicePolicy()");
  }


  @SuppressLint({"NewApi", "LongLogTag"})
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    Log.i(TAG, "initialize()");
    super.initialize(cordova, webView);

    this.cordova = cordova;
    // Names the admin receiver; isAdminActive and the add-admin intent both need this exact
    // component.
    this.componentName = DevicePolicyReceiver.getComponentName(cordova.getActivity());
    this.devicePolicyManager = (DevicePolicyManager) cordova.getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
    this.packageManager = cordova.getActivity().getPackageManager();
    Log.d(TAG, "isPasswordComplexitySupported: " + isPasswordComplexitySupported());
  }

  @SuppressLint("LongLogTag")
  @Override
  public boolean execute(
          String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    Log.i(TAG, "execute()");
    // Stored before dispatch so the handlers, and any later onActivityResult, can reply.
    this.callbackContext = callbackContext;
    if ("getStatus".equals(action)) {
      getStatus();
      return true;
    } else if ("setAdminActive".equals(action)) {
      setAdminActive();
      return true;
    } else if ("setSettings".equals(action)) {
      // Index 0 is the priority and index 1 the minimum complexity; a missing or non-numeric entry
      // makes getInt throw JSONException, which leaves execute.
      setSettings(args.getInt(0), args.getInt(1));
      return true;
    } else if ("requestPasswordChange".equals(action)) {
      requestPasswordChange();
      return true;
    } else if ("setPasswordSufficient".equals(action)) {
      setPasswordSufficient();
      return true;
    } else if ("setStorageEncryption".equals(action)) {
      setStorageEncryption();
      return true;
    }
    // Returning false tells Cordova the action is unknown, and no result is sent.
    return false;
  }

  @SuppressLint("LongLogTag")
  private void getStatus() throws JSONException {
    Log.i(TAG, "getStatus()");
    callbackContext.sendPluginResult(
        new PluginResult(PluginResult.Status.OK, getStatusInfo()));
  }

  @SuppressLint("LongLogTag")
  private void setSettings(Integer priority, Integer minPasswordComplexity) throws JSONException {
    Log.i(TAG, "setSettings(" + priority + ", " + minPasswordComplexity + ")");
    // Only the complexity is kept; the priority is used for logging alone.
    this.requiredPasswordComplexity = minPasswordComplexity;
    callbackContext.sendPluginResult(
            new PluginResult(PluginResult.Status.OK, getStatusInfo()));
  }

  private boolean isAdminActive() {
    return devicePolicyManager.isAdminActive(componentName);
  }

  @SuppressLint({"NewApi", "LongLogTag"})
  private JSONArray getAvailableFeatures() {

    Log.i(TAG, "getAvailableFeatures()");
    // Biometric hardware flags to probe; only those the package manager reports are added, so the
    // array may be empty.
    final String[] FEATURES = new String[]{
             PackageManager.FEATURE_FINGERPRINT,
             PackageManager.FEATURE_FACE,
             PackageManager.FEATURE_IRIS
    };

    JSONArray features = new JSONArray();
    for (String feature : FEATURES) {
      if (packageManager.hasSystemFeature(feature)) {
        features.put(feature);
      }
    }
    return features;
  }

  @SuppressLint({"NewApi", "LongLogTag"})
  private JSONObject getStatusInfo() throws JSONException {

    Log.i(TAG, "getStatusInfo()");
    JSONObject statusInfo = new JSONObject();
    statusInfo.put("isAdminActive", isAdminActive());
    statusInfo.put("isPasswordSufficient", isPasswordSufficient());
    // Raw DevicePolicyManager encryption-status constant, passed through unchanged.
    statusInfo.put("encryptionStatus", devicePolicyManager.getStorageEncryptionStatus());
    statusInfo.put("sdkVersion", Build.VERSION.SDK_INT);
    statusInfo.put("availableFeatures", getAvailableFeatures());

    // The passwordComplexity key is omitted below Q, so callers must handle its absence.
    if (isPasswordComplexitySupported()) {
      statusInfo.put("passwordComplexity", devicePolicyManager.getPasswordComplexity());
    }

    Log.i(TAG, "getStatusInfo: " + statusInfo);

    return statusInfo;
  }

  @SuppressLint("LongLogTag")
  private void setAdminActive() throws JSONException {

    Log.i(TAG, "setAdminActive()");
    if (!devicePolicyManager.isAdminActive(componentName)) {
      // NO_RESULT with keepCallback keeps the JavaScript callback open, so the reply that
      // onActivityResult sends after the settings screen closes can still be delivered.
      PluginResult pendingResult = new PluginResult(PluginResult.Status.NO_RESULT);
      pendingResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pendingResult);
      startAdminActive();
    } else {
      callbackContext.sendPluginResult(
          new PluginResult(PluginResult.Status.OK, getStatusInfo()));
    }
  }

  @SuppressLint("LongLogTag")
  private void setPasswordSufficient() throws JSONException {

    Log.i(TAG, "setPasswordSufficient()");
    // Uses the system's own check against admin password policy, not requiredPasswordComplexity.
    if (!devicePolicyManager.isActivePasswordSufficient()) {
      PluginResult pendingResult = new PluginResult(PluginResult.Status.NO_RESULT);
      pendingResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pendingResult);
      startPasswordSufficient();
    } else {
      callbackContext.sendPluginResult(
          new PluginResult(PluginResult.Status.OK, getStatusInfo()));
    }
  }

  @SuppressLint({"NewApi", "LongLogTag"})
  private boolean isPasswordSufficient() {
    Log.i(TAG, "isPasswordSufficient()");

    // Below Q there is no complexity query, so any password is treated as sufficient.
    if (!isPasswordComplexitySupported()) {
      return true;
    }

    int currentComplexity = devicePolicyManager.getPasswordComplexity();
    Log.i(TAG, "currentComplexity: " + currentComplexity);
    Log.i(TAG, "requiredPasswordComplexity: " + requiredPasswordComplexity);
    // For example, with requiredPasswordComplexity at its default 0, any reported complexity is at
    // least 0, so this returns true.
    return currentComplexity >= requiredPasswordComplexity;
  }

  @SuppressLint("LongLogTag")
  private void requestPasswordChange() throws JSONException {

    Log.i(TAG, "requestPasswordChange()");
    Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
    // Asks the password screen to require at least the level set through setSettings.
    intent.putExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, requiredPasswordComplexity);
    this.cordova.startActivityForResult(this, intent, REQUEST_NEW_PASSWORD);
    // Sent at once, without keepCallback, while the password screen is still open, so the status
    // reflects the state before the user changes anything.
    callbackContext.sendPluginResult(
        new PluginResult(PluginResult.Status.OK, getStatusInfo()));
  }

  @SuppressLint("LongLogTag")
  private void setStorageEncryption() throws JSONException {

    Log.i(TAG, "setStorageEncryption()");
    // Only INACTIVE starts encryption; the other states reply at once or go on to admin
    // activation.
    switch (devicePolicyManager.getStorageEncryptionStatus()) {
      case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
        Log.e(TAG, "setStorageEncryption() Encryption is not supported on this device.");
        callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.ERROR, getStatusInfo()));
        break;
      case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
        PluginResult pendingResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pendingResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pendingResult);
        startStorageEncryption();
        break;
      case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
        Log.e(TAG, "setStorageEncryption() Encryption is activating on this device.");
        callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.ERROR, getStatusInfo()));
        break;
      case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
      // Storage is already encrypted, so the flow continues with admin activation, which replies
      // immediately if the admin is already active.
      case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
      case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
        setAdminActive();
        break;
      default:
        Log.e(TAG, "setStorageEncryption() Unknown storage encryption status: "
                + devicePolicyManager.getStorageEncryptionStatus());
        callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.ERROR, getStatusInfo()));
    }
  }

  @SuppressLint("LongLogTag")
  private void startAdminActive() {

    Log.i(TAG, "startAdminActive()");
    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    // Tells the add-admin screen which receiver to enable.
    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
    this.cordova.startActivityForResult(this, intent, REQUEST_ADMIN_ACTIVE);
  }

  @SuppressLint("LongLogTag")
  private void startPasswordSufficient() {

    Log.i(TAG, "startPasswordSufficient()");
    // Unlike requestPasswordChange, no complexity extra is added, so the screen uses its own
    // defaults.
    Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
    this.cordova.startActivityForResult(this, intent, REQUEST_NEW_PASSWORD);
  }

  @SuppressLint("LongLogTag")
  private void startStorageEncryption() {

    Log.i(TAG, "startStorageEncryption()");
    Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
    this.cordova.startActivityForResult(this, intent, REQUEST_STORAGE_ENCRYPTION);
  }

  @SuppressLint("LongLogTag")
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    Log.i(TAG, "onActivityResult()");
    try {
      switch (requestCode) {
        case REQUEST_ADMIN_ACTIVE:
          // After admin is granted, an insufficient password opens the password screen, and the
          // callback stays pending. That screen's result arrives as REQUEST_NEW_PASSWORD and sends
          // the final reply.
          if (resultCode == Activity.RESULT_OK) {
            if (!devicePolicyManager.isActivePasswordSufficient()) {
              startPasswordSufficient();
              break;
            }
            callbackContext.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK, getStatusInfo()));
          } else {
            Log.w(TAG, "onActivityResult() Admin activation failed to complete");
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.ERROR, getStatusInfo()));
          }
          break;
        case REQUEST_NEW_PASSWORD:
          if (resultCode == Activity.RESULT_OK) {
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK, getStatusInfo()));
          } else {
            Log.w(TAG, "onActivityResult() Password setup failed to complete");
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.ERROR, getStatusInfo()));
          }
          break;
        case REQUEST_STORAGE_ENCRYPTION:
          if (resultCode == Activity.RESULT_OK) {
            // After encryption succeeds, an inactive admin starts activation, and that may in turn
            // lead to the password screen. So one setStorageEncryption call can pass through three
            // screens before its reply.
            if (!devicePolicyManager.isAdminActive(componentName)) {
              startAdminActive();
              break;
            }
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK, getStatusInfo()));
          } else {
            Log.w(TAG, "onActivityResult() Encryption failed to complete");
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.ERROR, getStatusInfo()));
          }
          break;
        default:
          Log.w(TAG, "onActivityResult() Unexpected requestCode=" + requestCode);
          callbackContext.sendPluginResult(
                  new PluginResult(PluginResult.Status.ERROR, getStatusInfo()));
      }
    } catch (JSONException e) {
      // getStatusInfo can throw while building any of the replies above; the error is reported as
      // JSON_EXCEPTION instead of leaving the callback unanswered.
      Log.e(TAG, "onActivityResult() Error building json response: ", e);
      callbackContext.sendPluginResult(
              new PluginResult(
                      PluginResult.Status.JSON_EXCEPTION, "Error building json response: " + e));
    }
  }

  @SuppressLint({"NewApi", "LongLogTag"})
  private boolean isPasswordComplexitySupported(){
    // Gates every getPasswordComplexity call, because that method exists only from Q on.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

}
