package com.quaravex.nitro.tools.customTabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * A connection to a <a href="https://developer.android.com/reference/android/support/customtabs/CustomTabsService.html">CustomTabsService</a>.
 * <p>
 * {@link #onCustomTabsServiceConnected(ComponentName, CustomTabsClient)} is called when
 * the Service has connected, and the {@link CustomTabsClient} is handed to the weakly held
 * {@link Callback}.
 */
class ChromeCustomTabsServiceConnection extends CustomTabsServiceConnection {

    /**
     * Held weakly so this connection does not by itself keep the callback reachable. Once the
     * callback is collected, connect and disconnect events are dropped silently.
     */
    private WeakReference<Callback> mCallback;

    /**
     * Callback to be called when the service connects or disconnects.
     */
    public interface Callback {
        void onServiceConnected(CustomTabsClient client);

        void onServiceDisconnected();
    }

    /**
     * Creates a connection that reports the events related to the CustomTabService connection.
     */
    public ChromeCustomTabsServiceConnection(Callback callback) {
        mCallback = new WeakReference<>(callback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // A null result means the callback was collected, and the event is ignored.
        Callback callback = mCallback.get();
        if (callback != null) {
            callback.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Same rule as on connect: nothing is reported if the callback is gone.
        Callback callback = mCallback.get();
        if (callback != null) {
            callback.onServiceDisconnected();
        }
    }
}
