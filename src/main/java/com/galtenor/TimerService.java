/*
 * Starts FetchService every TimerDelay milliseconds on a java.util.Timer thread until the service
 * is destroyed. Each start command broadcasts StartIntentId so a listening activity can stop it
 * again, starts the timer if none runs, and writes a row to PersistentLog. START_STICKY asks
 * Android to recreate the service after it is killed. Destroying it cancels the timer and stops
 * FetchService, and the static helpers start or stop it with an explicit intent.
 */
package com.galtenor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background timer that runs the headless "FetchServiceTask" through FetchService every TimerDelay
 * while the app is in the background.
 */
public class TimerService extends Service {
    /**
     * Action of the broadcast sent on each start; MainActivity stops the service when it receives
     * it in the foreground.
     */
    public static final String StartIntentId = "com.galtenor.TimerService.start";
    /**
     * Mutable so tests can shorten it; startTimer reads it only when scheduling, so a change
     * affects only timers started afterwards.
     */
    protected static int TimerDelay = 60 * 1000; // 1 minute between fetch tasks

    protected static String Name = "com.galtenor.TimerService";

    /**
     * Null whenever no schedule is active; startTimer and stopTimer use null as the running flag,
     * and stopTimer resets it so a later start can schedule again.
     */
    private Timer timer = null;

    private PersistentLog persistentLog = null;

    public static void stopService (@NonNull Context context) {
        Log.d(Name, "service stop");

        Intent intentService = new Intent(context, TimerService.class);
        context.stopService(intentService);
    }

    public static void startService (@NonNull Context context) {
        Log.d(Name, "service start");

        Intent intentService = new Intent(context, TimerService.class);
        context.startService(intentService);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.persistentLog = new PersistentLog(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        sendBroadcast(new Intent(StartIntentId));
        startTimer();
        persistentLog.log(Name, ":command:start", 0);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
        FetchService.stopService();
        persistentLog.log(Name, ":destroyed", 0);
    }

    protected void startTimer(){
        // Guard against duplicate timers when onStartCommand is delivered again.
        if(timer == null) {
            timer = new Timer();

            // Each tick runs the headless fetch task, first after TimerDelay and then every TimerDelay
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own background thread, not the main thread.
                    FetchService.startService(TimerService.this);
                }
            }, TimerDelay, TimerDelay);
        }
    }

    protected void stopTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
