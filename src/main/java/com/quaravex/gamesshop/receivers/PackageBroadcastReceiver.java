/*
 * Listens for system broadcasts that a package was added or removed, finds the shop article with
 * that package name, and tells the state manager that its pending install or uninstall has
 * finished. register must run before any broadcast can arrive. unregister can be called when the
 * receiver is not registered. A null intent or an empty package name shows a translated
 * uninstall-failure toast and logs an error.
 */
package com.quaravex.gamesshop.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaravex.gamesshop.GameArticleState;
import com.quaravex.gamesshop.R;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class PackageBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      Toast.makeText(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.game_uninstall_failed),
        Toast.LENGTH_LONG).show();
      LoggerManager.error("PackageBroadcastReceiver.onReceive intent is null");
      return;
    }

    LoggerManager.debug("Received package intent is %1$s", intent);
    String packageName = Utils.getPackageNameFromIntentData(intent);
    if (TextUtils.isEmpty(packageName)) {
      Toast.makeText(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.game_uninstall_failed),
        Toast.LENGTH_LONG).show();
      LoggerManager.error("PackageBroadcastReceiver.onReceive packageName is null");
      return;
    }

    // Packages the data manager does not know are ignored without feedback; the cast expects the
    // lookup to return a HashMap.
    HashMap<String, Object> targetArticle = (HashMap<String, Object>) DataManager.getInstance().getArticleByPackageName(packageName);
    if (targetArticle != null) {
      // Only the two registered actions do anything; any other action leaves the article's state
      // untouched.
      if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
        LoggerManager.debug("Installed packageName is %1$s", packageName);
        Library.getStateManager().finishOperation(targetArticle, GameArticleState.INSTALLING);
      } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
        LoggerManager.debug("Uninstalled packageName is %1$s", packageName);
        Library.getStateManager().finishOperation(targetArticle, GameArticleState.UNINSTALLING);
      }
    }
  }

  public void register(Context context) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
    // match none of them.
    filter.addDataScheme("package");
    context.registerReceiver(this, filter);
  }

  public void unregister(Context context) {
    try {
      // Unregistering a receiver that is not registered throws IllegalArgumentException. Catching
      // it and logging a warning makes repeated or early calls harmless.
      context.unregisterReceiver(this);
    } catch (IllegalArgumentException e) {
      LoggerManager.warn("PackageBroadcastReceiver is already unregistered", e);
    }
  }
}
