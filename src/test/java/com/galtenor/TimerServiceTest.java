/*
 * Robolectric tests of TimerService's timer. TimerDelay is cut to 10 ms so a tick arrives quickly,
 * and the started-service queue is polled until FetchService's intent appears or a deadline
 * passes. Destroying the service must stop a live FetchService and lead to no further starts.
 */
package com.galtenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Read before any test changes the static, so restoreTicks puts back the production value.
     */
    private final int timerDelay = TimerService.TimerDelay;

    @Before
    public void shortTicks() {
        TimerService.TimerDelay = 10;
        // Removes any FetchService instance left by an earlier test, because startService sends no
        // intent while one lives.
        FetchService.stopService();
    }

    @After
    public void restoreTicks() {
        TimerService.TimerDelay = timerDelay;
    }

    private Intent awaitStartedService(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent intent;
        // The tick calls startService from the timer's background thread, so the queue is polled
        // in 5 ms steps until an intent appears or millis elapse, then null.
        while ((intent = shadowApp.getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return intent;
    }

    @Test
    public void tickStartsFetchService() throws Exception {
        ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class).create();
        timer.startCommand(0, 1);

        Intent started = awaitStartedService(5000);
        timer.destroy();
        assertEquals(FetchService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void destroyCancelsTimerAndStopsFetchService() throws Exception {
        FetchService fetch = Robolectric.buildService(FetchService.class).create().get();
        ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class).create();
        timer.startCommand(0, 1);
        timer.destroy();

        assertTrue(shadowOf(fetch).isStoppedBySelf());
        shadowApp.clearStartedServices();
        // 200 ms spans twenty 10 ms periods, so a timer still running would have queued a start by
        // then.
        assertNull(awaitStartedService(200));
    }
}
