/*
 * Lazily created singleton that installs and uninstalls apps. installApk hands the install to
 * InstallerOrangeClient when the Orange installer is installed, is a system app and has this app's
 * signatures, and that path reports through InstallerCallback. Otherwise it starts a system
 * install intent whose outcome arrives in the calling activity's onActivityResult under the given
 * request code. Uninstalling only uses the system uninstall intent.
 */
package com.quaravex.nitro.installermanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class InstallerManager implements Installer {

    private static final String ANDROID_APK_MIME = "application/vnd.android.package-archive";

    public static final int INSTALL_REQUEST_CODE = 1;
    public static final int DEFAULT_INSTALLER_TIMEOUT = 30;//seconds

    private static InstallerManager mInstallerManager;

    private InstallerManager() {
    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static InstallerManager getInstance() {
        if (mInstallerManager == null) {
            synchronized (InstallerManager.class) {
                if (mInstallerManager == null) {
                    mInstallerManager = new InstallerManager();
                }
            }
        }
        return mInstallerManager;
    }

    @Override
    public void installApk(Context context, int requestCode, Uri apkBundleUri, int installingTimeOut, final InstallerCallback callback) {
        // Each path uses only some arguments: requestCode is ignored on the Orange path, while
        // installingTimeOut and callback are ignored on the system path, so system-path callers
        // must watch the activity result.
        if (InstallerOrangeClient.isOrangeComponentsSetup(context)) {
            InstallerOrangeClient.installApkViaOrangeInstaller(context, apkBundleUri, installingTimeOut, callback);
        } else {
            installApkViaDefaultSystem(context, requestCode, apkBundleUri);
        }
    }

    @Override
    public void uninstallApp(Activity activity, int requestCode, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + appPackageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean isOrangeComponentSetup(Context context) {
        return InstallerOrangeClient.isOrangeComponentsSetup(context);
    }

    /**
     * Precondition: context must be an Activity, because it is cast to one to start the intent for
     * a result; any other Context throws ClassCastException.
     */
    private void installApkViaDefaultSystem(Context context, int requestCode, Uri apkBundleUri) {
        Intent installDueIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // From Android N on, the installer app needs read access granted on the URI to open a
        // content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installDueIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        installDueIntent.setDataAndType(apkBundleUri, ANDROID_APK_MIME);
        installDueIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, "com.quaravex.nitro.installermanager");
        installDueIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        installDueIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        ((Activity) context).startActivityForResult(installDueIntent, requestCode);
    }


    public interface InstallerCallback {
        void onInstallSuccess();

        void onInstallFailed();

        void onInstallTimeout();
    }
}
