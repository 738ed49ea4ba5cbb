package com.quaravex.nitro.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The browser binds to this service while a Custom Tab opened with the keep-alive extra is shown,
 * which keeps the app's process from being killed meanwhile. It does nothing else.
 */
public class KeepAliveService extends Service {

    private final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
