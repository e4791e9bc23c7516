/*
 * Runs when its broadcast arrives and restarts background work from saved settings. The timer
 * service is started only if the shared "active" flag is the string "true", and the log upload is
 * scheduled every time.
 */
package com.galtenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
    protected static String Name = "com.galtenor.BootReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {

        SharedPreferences pref = ctx.getSharedPreferences("com.galtenor",Context.MODE_PRIVATE);
        String active = pref.getString("active", "false");
        Log.d(Name, ":onboot " + active);

        if(active.equals("true"))
        {
            TimerService.startService(ctx);
        }

        SendLogService.startService(ctx);
    }
}
