/*
 * Delegates an APK install to the Orange AppInstaller and turns its asynchronous answer into
 * InstallerCallback calls. Each install gets its own AtomicBoolean that stays true until the
 * installer answers. An optional delayed task on the calling thread's Looper checks it after the
 * timeout and reports onInstallTimeout only if no answer came. isOrangeComponentsSetup is the gate
 * InstallerManager checks before choosing this path.
 */
package com.quaravex.nitro.installermanager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.orange.update.AppInstaller;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

final class InstallerOrangeClient {
    private static final String ANDROID_APP_ORANGE_PACKAGE_NAME = "com.orange.update";
    private static final String TAG = InstallerOrangeClient.class.getName();
    /**
     * Shared by every install: a second install started before the first answers overwrites the
     * flag. Each install's timeout reads its own flag instead.
     */
    private static boolean INSTALLING_IN_PROGRESS = false;

    /**
     * All three conditions must hold, checked in order with short-circuiting: the package is
     * installed, flagged as a system app, and signed exactly like this app.
     */
    public static boolean isOrangeComponentsSetup(Context context) {
        return InstallerUtils.isPackageInstalled(context, ANDROID_APP_ORANGE_PACKAGE_NAME) &&
                InstallerUtils.isSystemApp(context, ANDROID_APP_ORANGE_PACKAGE_NAME) &&
                InstallerUtils.compareAppsSignatures(context, context.getPackageName(), ANDROID_APP_ORANGE_PACKAGE_NAME);
    }

    public static void installApkViaOrangeInstaller(Context context, Uri apkBundleUri, final int installingTimeOut, InstallerManager.InstallerCallback installerCallback) {
        INSTALLING_IN_PROGRESS = true;
        final AtomicBoolean installing = new AtomicBoolean(true);
        // Only the last path segment of the URI's string form is passed, as a file name, not the
        // URI itself.
        AppInstaller.getInstance().installAsync(context, new File(apkBundleUri.toString()).getName(), new AppInstaller.Callback(null) {
            @Override
            public void onInstalled(String apkBundle) {
                Log.d(TAG, "Installed successfully via orange installer");
                INSTALLING_IN_PROGRESS = false;
                installing.set(false);
                installerCallback.onInstallSuccess();
            }

            @Override
            public void onFailed(String apkBundle, int code) {
                Log.d(TAG, "Installed failed via orange installer with code: " + String.valueOf(code));
                INSTALLING_IN_PROGRESS = false;
                installing.set(false);
                installerCallback.onInstallFailed();
            }
        });
        // A timeout of zero skips the watchdog, so only the installer's own answer ends the
        // install.
        if (installingTimeOut == 0) return;
        // reports a timeout if the orange installer has not answered within installingTimeOut seconds
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // The timeout does not cancel the install: if the installer answers later,
                        // onInstallSuccess or onInstallFailed still fires after onInstallTimeout.
                        if (installing.get()) {
                            Log.d(TAG, String.format("Installed failed via orange installer with no response while waiting %1$s seconds",
                                    String.valueOf(installingTimeOut)));
                            installerCallback.onInstallTimeout();
                        }
                    }
                },
                installingTimeOut * 1000);
    }
}
