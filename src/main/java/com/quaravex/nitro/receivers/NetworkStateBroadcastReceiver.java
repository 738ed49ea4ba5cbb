package com.quaravex.nitro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a NitroEvent.CONNECTIVITY_CHANGE on each connectivity change, with true as extra data
 * when the device is online.
 */
public class NetworkStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NitroEvent(NitroEvent.CONNECTIVITY_CHANGE, Utils.isOnline()));
    }
}
