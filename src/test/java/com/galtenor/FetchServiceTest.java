/*
 * Robolectric tests of FetchService, a React Native HeadlessJsTaskService. A start command yields
 * a task config for "FetchServiceTask" with no data, a 5000 ms timeout and foreground use allowed.
 * The command also holds the shared wake lock and logs the start. The second test checks that the
 * static startService sends no intent while an instance lives and sends one again after destroy.
 */
package com.galtenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FetchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /** React Native keeps the task config's values and the wake lock in fields that it does not publish. */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, hence the explicit type;
        // a null owner reads a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startRunsFetchServiceTaskHeadless() throws Exception {
        // As TimerService starts it: an explicit intent without extras.
        Intent intent = new Intent(app, FetchService.class);
        ServiceController<FetchService> controller = Robolectric.buildService(FetchService.class, intent).create();
        // startId 1 with no flags, matching a plain startService; this command is what takes the
        // wake lock checked below.
        controller.startCommand(0, 1);

        HeadlessJsTaskConfig config = controller.get().getTaskConfig(intent);
        assertEquals("FetchServiceTask", field(HeadlessJsTaskConfig.class, config, "mTaskKey"));
        assertNull(field(HeadlessJsTaskConfig.class, config, "mData"));
        assertEquals(5000L, field(HeadlessJsTaskConfig.class, config, "mTimeout"));
        assertEquals(true, field(HeadlessJsTaskConfig.class, config, "mAllowedInForeground"));
        // sWakeLock is static, so it is read with a null owner.
        assertTrue(((PowerManager.WakeLock) field(HeadlessJsTaskService.class, null, "sWakeLock")).isHeld());
        assertTrue(TestApplication.exportedLog(app).contains(";com.galtenor.FetchService:command:start \r\n"));
        controller.destroy();
    }

    @Test
    public void startSendsIntentOnlyWhileNoInstanceLives() throws Exception {
        ServiceController<FetchService> controller = Robolectric.buildService(FetchService.class).create();
        // Forgets the intents recorded while building the service, so the next check sees only
        // what startService sends.
        shadowApp.clearStartedServices();

        FetchService.startService(app);
        // An instance that is created but not yet destroyed suppresses the start intent.
        assertNull(shadowApp.getNextStartedService());

        controller.destroy();
        assertTrue(TestApplication.exportedLog(app).contains(";com.galtenor.FetchService:destroyed default\r\n"));
        FetchService.startService(app);
        assertNotNull(shadowApp.getNextStartedService());
    }
}
