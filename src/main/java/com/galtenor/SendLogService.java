/*
 * Periodically uploads the persistent log as a CSV file to a configured server. startService
 * schedules the service through AlarmManager instead of starting it directly, and each start
 * command creates, at most once, a Timer that calls execute every 15 minutes. execute reads shared
 * preferences and uploads only when sending is enabled, Wi-Fi is connected, the last successful
 * upload is older than 23 hours, a server URL and client id are set, and the local hour is from 0
 * to 7. After a 2xx response the attempt's start time is saved as lastUploadTime, which puts the
 * next upload at least 23 hours later.
 */
package com.galtenor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SendLogService extends Service {
    /**
     * Alarm delay in ms before the service starts; restart uses twice this value.
     */
    protected  static int StartDelay = 1600;
    protected static int TimerDelay = 15 * 60 * 1000; // 15 minutes for send logs
    protected static int UploadInterval =23 * 60 * 60 * 1000; // 23 hours
    /**
     * StartHour and EndHour are inclusive hours, so uploads may begin from 00:00 to 07:59 local
     * time.
     */
    protected static int StartHour = 0;
    protected static int EndHour = 7;

    protected static String Name = "com.galtenor.SendLogService";

    private Timer timer = null;
    private TimerTask timerTask = null;
    private int counter = 0;
    private long startTime = 0;

    private PersistentLog persistentLog = null;

    /**
     * Set while an upload is in progress, so execute skips its checks and returns until the upload
     * finishes.
     */
    protected boolean executing = false;

    public static void stopService (@NonNull Context context) {
        Log.d(Name, "service stop");

        Intent intentService = new Intent(context, SendLogService.class);
        context.stopService(intentService);
    }

    public static void startService (@NonNull Context context) {
        Intent startIntent = new Intent(context, SendLogService.class);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so a repeated call
        // replaces the pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + StartDelay, pendingIntent);

        Log.d(Name, "service set pending start");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.startTime = System.currentTimeMillis();
        this.persistentLog = new PersistentLog(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);

        startTimer();

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // start command starts the timer again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    protected void restart() {
        Intent startIntent = new Intent(getApplicationContext(), SendLogService.class);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Schedules a new start 3200 ms later, so the service comes back after the app's task is
        // removed.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + StartDelay * 2, pendingIntent);

        Log.d(Name, "set pending restart by alarm");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        stopTimer();
        // The timer is cancelled first, so this instance runs no further uploads before the alarm
        // starts a new one.
        restart();
        Log.d(Name, "on task removed");
    }

    protected void startTimer(){
        //set a new Timer
        // Guard against duplicate timers when onStartCommand is delivered again.
        if(timer == null) {
            timer = new Timer();

            //initialize the TimerTask's job
            initializeTimerTask();

            //schedule the timer, the TimerTask first runs after TimerDelay and then every TimerDelay
            timer.schedule(timerTask, TimerDelay, TimerDelay);
        }
    }

    protected void stopTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // counter is used only for this log line.
                Log.i(Name, "execute log :execution-count " + counter++);
                SendLogService.this.execute();
            }
        };
    }

    protected void execute() {
        if(!this.executing) {
            ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            Date date = new Date();
            // Hour of the local time, 0 to 23, compared against StartHour and EndHour.
            int hour = date.getHours();

            boolean sendLog = this.getAppSharedPreferences().getString("sendLog", "false").equals("true");
            // A missing lastUploadTime defaults to 0, so the interval check passes until the first
            // successful upload.
            long lastUploadTime = this.getAppSharedPreferences().getLong("lastUploadTime", 0);
            long currentUploadInterval = date.getTime() - lastUploadTime;
            String serverUrl = this.getAppSharedPreferences().getString("serverUrl", "");
            String clientId  = this.getAppSharedPreferences().getString("clientId", "");

            // UploadInterval is 82,800,000 ms; an upload 22 hours ago gives 79,200,000 ms and
            // fails this check.
            boolean interval = currentUploadInterval > SendLogService.UploadInterval;
            boolean connected = wifiInfo.isConnected();

            boolean tryToSendLog = sendLog && interval && connected && serverUrl.length() > 0 && clientId.length() > 0 && hour >= SendLogService.StartHour && hour <= SendLogService.EndHour;

            String log = String.format(":log:send: sendLog is %b, wifi is %b, interval is %b, server is %s, client is %s, hour is %d"
                , sendLog, connected, interval, serverUrl, clientId, hour);
            // Every check is recorded, whether or not an upload follows.
            this.persistentLog.log(Name, log, 0);

            if(tryToSendLog) {
                executing = true;
                File logFile = null;
                try {
                    logFile = File.createTempFile("ffsecurity." + this.getTimeString(), ".log", getCacheDir());
                    logFile.createNewFile();
                    // The export writes every row currently in the table; nothing here removes
                    // rows after the upload.
                    this.persistentLog.exportToCsvFile(logFile);

                    OkHttpClient client = new OkHttpClient();
                    RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", clientId)
                        .addFormDataPart("file", logFile.getName(),
                            RequestBody.create(MediaType.parse("text/csv"), logFile))
                        .build();

                    Request request = new Request.Builder()
                        .url(serverUrl + "/mobile-logs")
                        .post(requestBody)
                        .build();

                    Response response = client.newCall(request).execute();
                    response.close();

                    // Measured from before the export, so it covers both export and upload time.
                    long responseTime = new Date().getTime() - date.getTime();

                    if( response.code() >= 200 && response.code() < 300) {

                        // Stores the attempt's start time, not the response time, and commit
                        // writes it synchronously.
                        this.getAppSharedPreferences().edit().putLong("lastUploadTime", date.getTime()).commit();

                        this.persistentLog.log(
                            Name, ":log:send: success send log, status "
                                + response.code() + ", time " + responseTime + "ms", 0
                        );
                    } else {
                        this.persistentLog.log(
                            Name, ":log:send: error send log, status "
                                + response.code() + ", time " + responseTime + "ms", 0
                        );
                    }
                }catch (Exception e) {
                    // Network and file errors are caught here and logged, and lastUploadTime stays
                    // unchanged, so the next eligible tick tries again.
                    this.persistentLog.log(Name, ":log:send: error send log, has exception with detail: " + e.toString(), 0);
                } finally {
                    // Deleted whether or not the upload succeeded.
                    if (logFile != null) {
                        logFile.delete();
                    }
                }
                executing = false;
            } else {
                Log.d(Name, ":log:send: waiting...");
            }
        }
    }

    private String getTimeString() {
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
        df.setTimeZone(tz);

        return df.format(new Date());
    }

    protected SharedPreferences getAppSharedPreferences() {
        return getSharedPreferences("com.galtenor", MODE_PRIVATE);
    }
}
