/*
 * Robolectric tests of the boot-completed broadcast. Whatever the stored "active" preference, boot
 * schedules an alarm aimed at SendLogService, and only "true" also starts TimerService.
 */
package com.galtenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent bootWithActive(String active) {
        // commit writes synchronously, so the value is in place before the broadcast is sent.
        app.getSharedPreferences("com.galtenor", Context.MODE_PRIVATE).edit().putString("active", active).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SendLogService.class.getName(), alarm.getComponent().getClassName());
        // Null when the receiver started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootWhenActiveStartsTimerAndUploadAlarm() {
        assertEquals(TimerService.class.getName(), bootWithActive("true").getComponent().getClassName());
    }

    @Test
    public void bootWhenInactiveSetsOnlyUploadAlarm() {
        assertNull(bootWithActive("false"));
    }
}
