/*
 * Wakes the background service when a broadcast arrives: the incoming intent is retargeted at
 * PubnubService in this package and started while a wake lock is held, so the device stays awake
 * until the service takes over.
 */
package com.dalviza.avalable.background;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dalviza.avalable.utils.Log;

public class PubnubBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TestApp", "PubnubBroadcastReceiver");
        ComponentName comp = new ComponentName(context.getPackageName(),  PubnubService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports success back to the sender when the broadcast was sent as an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }

}
