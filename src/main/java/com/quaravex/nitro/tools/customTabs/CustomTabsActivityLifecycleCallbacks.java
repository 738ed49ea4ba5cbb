package com.quaravex.nitro.tools.customTabs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps the Custom Tabs service bound to the activity in front. Binding on resume and unbinding
 * on pause uses the same activity for both, as unbinding requires.
 */
public class CustomTabsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        CustomTabsHelper.getInstance().bindCustomTabsService(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        CustomTabsHelper.getInstance().unbindCustomTabsService(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
