/*
 * Runs the JavaScript headless task FetchServiceTask as an Android service and passes the start
 * intent's extras to it. A static instance reference tracks the running service, so callers start
 * it only when none is tracked and can stop it without a handle. The constructor sets that
 * reference, and stopService, onDestroy and onTaskRemoved clear it.
 */
package com.galtenor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class FetchService extends HeadlessJsTaskService {
    private static final String TaskName = "FetchServiceTask";

    protected static String Name = "com.galtenor.FetchService";
    private static FetchService instance = null;

    private PersistentLog pLog = null;

    public FetchService () {
        this.pLog = new PersistentLog(this);
        instance = this;
    }

    public static void stopService () {
        if(instance != null) {
            Log.d(Name, "stop");
            instance.stopSelf();
            instance = null;
        }
    }

    public static void startService (@NonNull Context context) {
        if(instance == null) {
            Intent intentService = new Intent(context, FetchService.class);
            context.startService(intentService);
            Log.d(Name, "start");
        }
        // The wake lock is taken on every call, even when an instance already exists and no new
        // intent is sent.
        HeadlessJsTaskService.acquireWakeLockNow(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pLog.log(Name,":command:start ", 0);
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        pLog.log(Name,":destroyed default", 0);
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        pLog.log(Name,":destroyed task-removed", 0);
        super.onTaskRemoved(rootIntent);
        instance = null;
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras the task gets null arguments rather than an empty map.
        WritableMap map = extras != null ? Arguments.fromBundle(extras) : null;

        // The task is given 5000 ms and may run while the app is in the foreground.
        return new HeadlessJsTaskConfig(TaskName,map,/*timeout*/5000,/*allowedInForeground*/true);
    }
}
