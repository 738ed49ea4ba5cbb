/*
 * Package-manager helpers for checking a package's presence, system-app status and signature
 * equality, each answering false or null instead of throwing when the package is missing.
 */
package com.quaravex.nitro.installermanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.Arrays;

public final class InstallerUtils {
    public static boolean isPackageInstalled(Context context, String appPackageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(appPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Signature[] getAppSignatures(Context context, String appPackageName) {
        // Presence is checked first, so a missing package returns null without the signature
        // lookup; the catch covers a package removed between the two calls.
        if (!isPackageInstalled(context, appPackageName)) return null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(appPackageName, PackageManager.GET_SIGNATURES);
            return info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean compareAppsSignatures(Context context, String mainApp, String otherApp) {
        Signature[] appSig1 = getAppSignatures(context, mainApp);
        Signature[] appSig2 = getAppSignatures(context, otherApp);
        // Either app missing makes the result false, even when both are missing.
        if (appSig1 == null || appSig2 == null) return false;
        // Arrays.equals compares element by element in order, so both apps need the same number of
        // signatures in the same order.
        return Arrays.equals(appSig1, appSig2);
    }

    public static boolean isSystemApp(Context context, String appPackageName) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(appPackageName, 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore exception
        }
        return false;
    }
}
