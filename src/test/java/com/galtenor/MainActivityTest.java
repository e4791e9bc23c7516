/*
 * Robolectric tests of MainActivity's lifecycle. Launch shows a ReactRootView, logs creation and
 * leaves OkHttpClientProvider producing clients with fixed timeouts and React's cookie jar. With
 * preference "active" set to "true", going to the background starts TimerService and schedules a
 * SendLogService alarm, and coming back stops both; with "false" nothing starts. A TimerService
 * start broadcast stops the timer only while the activity is resumed. The shadow application keeps
 * started and stopped services as queues, which the helpers drain so each test sees only its own
 * intents.
 */
package com.galtenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /** Launches MainActivity with preference "active" set, forgets the services that the launch touched, and stops it. */
    private ActivityController<MainActivity> stoppedWithActive(String active) {
        // Written synchronously before launch, so the lifecycle callbacks read the intended value.
        app.getSharedPreferences("com.galtenor", Context.MODE_PRIVATE).edit().putString("active", active).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        drainServices();
        return controller.pause().stop();
    }

    private String nextComponent(Intent intent) {
        // An empty queue yields null, which maps to null so assertNull can express that no service
        // was recorded.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void drainServices() {
        shadowApp.clearStartedServices();
        // Each call removes one entry, so the empty loop body keeps popping until the queue is
        // empty.
        while (shadowApp.getNextStoppedService() != null) { }
    }

    @Test
    public void launchHostsReactUiAndSetsNetworkClient() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootView);
        assertTrue(TestApplication.exportedLog(app).contains(";com.galtenor.MainActivity:create\r\n"));

        // createClient builds a fresh client, so the values below show the configuration left by
        // launch, in milliseconds: 4 s connect, 28 s read and 60 s write.
        OkHttpClient client = OkHttpClientProvider.createClient();
        assertEquals(4000, client.connectTimeoutMillis());
        assertEquals(28000, client.readTimeoutMillis());
        assertEquals(60000, client.writeTimeoutMillis());
        assertTrue(client.cookieJar() instanceof ReactCookieJarContainer);
        assertEquals("com.galtenor.permission.C2D_MESSAGE", Manifest.permission.C2D_MESSAGE);
    }

    @Test
    public void backgroundStartsTimerAndUploadAlarmForegroundStopsTimer() {
        ActivityController<MainActivity> controller = stoppedWithActive("true");
        assertEquals(TimerService.class.getName(), nextComponent(shadowApp.getNextStartedService()));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SendLogService.class.getName(), nextComponent(alarm));

        // restart then resume brings the activity back to the foreground; the stop queue must hold
        // TimerService first, then SendLogService.
        controller.restart().resume();
        assertEquals(TimerService.class.getName(), nextComponent(shadowApp.getNextStoppedService()));
        assertEquals(SendLogService.class.getName(), nextComponent(shadowApp.getNextStoppedService()));
    }

    @Test
    public void inactiveStopStartsNoTimer() {
        stoppedWithActive("false");
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void timerStartBroadcastStopsTimerOnlyWhileResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class).create();
        drainServices();

        timer.startCommand(0, 1);
        // The start broadcast is delivered on the main looper, so idling runs the activity's
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimerService.class.getName(), nextComponent(shadowApp.getNextStoppedService()));

        controller.pause();
        // After pause, the same broadcast must not stop the timer.
        timer.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStoppedService());
        timer.destroy();
    }
}
