/*
 * Acts as the device-admin receiver the plugin enables and checks by component name; on enabling
 * it only logs, then defers to the default handling.
 */
package org.bririto.cordova.devicepolicy;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DevicePolicyReceiver extends DeviceAdminReceiver {
  private static final String TAG = "DevicePolicyReceiver";

  @Override
  public void onEnabled(Context context, Intent intent) {
    Log.i(TAG, "onEnabled()");
    super.onEnabled(context, intent);
  }

  public static ComponentName getComponentName(Context context) {

    Log.i(TAG, "getComponentName()");
    return new ComponentName(context, DevicePolicyReceiver.class);
  }
}
