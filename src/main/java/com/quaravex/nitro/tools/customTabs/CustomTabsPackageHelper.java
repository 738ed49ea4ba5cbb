package com.quaravex.nitro.tools.customTabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the browser to open Custom Tabs with.
 */
class CustomTabsPackageHelper {

    /**
     * @return the default browser when it supports Custom Tabs, else the first installed browser
     * that does, or null when none does
     */
    @Nullable
    static String getPackageNameToUse(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> packageNames = new ArrayList<>();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(browserIntent, flags)) {
            packageNames.add(info.activityInfo.packageName);
        }
        return CustomTabsClient.getPackageName(context, packageNames);
    }
}
