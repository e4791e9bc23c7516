/*
 * Hosts the React Native UI and switches background work on and off as the activity becomes
 * visible or hidden. While the activity is resumed, the timer service and the log upload service
 * are stopped, and a receiver stops the timer service again whenever its start broadcast arrives.
 * Once the activity stops, the timer service is started if the shared "active" flag is "true", and
 * a log upload is scheduled. Lifecycle events are recorded in the persistent log, which is also
 * trimmed on create and on resume.
 */
package com.galtenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactActivity;
import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MainActivity extends ReactActivity {

    protected static String Name = "com.galtenor.MainActivity";
    protected PersistentLog pLog = null;
    protected BroadcastReceiver receiverStartIntent = null;

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "galtenor";
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passing true starts the timer service only when the "active" preference is "true";
        // otherwise the service is stopped.
        enableTimer(true);
        SendLogService.startService(this);

        pLog.log(Name, ":stop",1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before enableTimer because that method writes to the log.
        pLog = new PersistentLog(this);
        Fresco.initialize(this);
        enableTimer(false);
        pLog.log(Name, ":create",1);
        pLog.clean();

        // Replaces the client factory that React Native's networking uses, giving a 4 s connect,
        // 28 s read and 60 s write timeout with the React cookie jar.
        OkHttpClientProvider.setOkHttpClientFactory(new OkHttpClientFactory() {

            @Override
            public OkHttpClient createNewNetworkModuleClient() {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                        .connectTimeout(4000, TimeUnit.MILLISECONDS)
                        .readTimeout(28000, TimeUnit.MILLISECONDS)
                        .writeTimeout(60000, TimeUnit.MILLISECONDS)
                        .cookieJar(new ReactCookieJarContainer());

                return clientBuilder.build();
            }
        });

        this.receiverStartIntent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.checkBackgroundService();
            }
        };
    }

    protected void registerReceiver() {
        // Registered in onResume and removed in onPause, so the receiver only acts while the
        // activity is in the foreground.
        registerReceiver(receiverStartIntent, new IntentFilter(TimerService.StartIntentId));
    }
    protected void unregisterReceiver() {
        unregisterReceiver(this.receiverStartIntent);
    }
    protected void checkBackgroundService() {
        TimerService.stopService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pLog.log(Name, ":pause", 1);
        unregisterReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableTimer(false);
        
        pLog.log(Name, ":resume", 1);

        pLog.clean();
        registerReceiver();
        // Any pending or running upload service is stopped while the UI is visible; onStop
        // schedules it again.
        SendLogService.stopService(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pLog.log(Name, ":destroy", 1);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent instead of the one the activity was created
        // with.
        setIntent(intent);
    }

    protected void enableTimer(Boolean value) {
        String active = this.getAppSharedPreferences().getString("active", "false");
        pLog.log(Name, ":active " + active, 1);
        if(value && active.equals("true")) {
            TimerService.startService(this);
        } else {
            TimerService.stopService(this);
        }
    }

    protected SharedPreferences getAppSharedPreferences() {
        return getSharedPreferences("com.galtenor", MODE_PRIVATE);
    }
}
