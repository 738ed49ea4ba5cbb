/*
 * Handles the callback that fires when the user picks a target in a share chooser. It re-sends the
 * chosen component as a local broadcast with action SHARE_CHOSEN_PACKAGE, so listeners inside the
 * app can react to the choice.
 */
package com.quaravex.gamesshop.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ShareChooserBroadcastReceiver extends BroadcastReceiver {
  public static final String SHARE_CHOSEN_PACKAGE = "shareChosenPackage";

  /**
   * EXTRA_CHOSEN_COMPONENT exists only from API 22, hence the target annotation.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  @Override
  public void onReceive(Context context, Intent intent) {
    ComponentName selectedApp = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
    Intent pickedIntent = new Intent(SHARE_CHOSEN_PACKAGE);
    // The component is passed on under the same extra key, so listeners read it exactly as they
    // would from the chooser callback.
    pickedIntent.putExtra(Intent.EXTRA_CHOSEN_COMPONENT, selectedApp);
    LocalBroadcastManager.getInstance(context).sendBroadcast(pickedIntent);
  }
}
