/*
 * Package-private contract for installing an APK from a URI with a timeout and result callback,
 * and for uninstalling an app by package name through an activity.
 */
package com.quaravex.nitro.installermanager;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

interface Installer {
    void installApk(Context context, int requestCode, Uri uri, int installingTimeOut, InstallerManager.InstallerCallback callback);

    void uninstallApp(Activity activity, int requestCode, String appPackageName);
}
