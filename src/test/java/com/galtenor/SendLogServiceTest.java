/*
 * Robolectric tests of SendLogService's upload tick. With sending enabled, Wi-Fi connected, local
 * hour 3 and no recent upload, execute posts the exported log as multipart form data to the server
 * URL plus "/mobile-logs", and a success status stores lastUploadTime. Setup points the
 * preferences at a MockWebServer, fakes Wi-Fi and shifts the default time zone to set the local
 * hour. Each tick logs its decision inputs to PersistentLog. The JVM-wide time zone is restored
 * after every test.
 */
package com.galtenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SendLogServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("com.galtenor", Context.MODE_PRIVATE);
    private final TimeZone timeZone = TimeZone.getDefault();
    private final MockWebServer server = new MockWebServer();
    private SendLogService service;

    @Before
    public void readyToUpload() throws Exception {
        setLocalHour(3);
        server.start();
        // The trailing slash of the mock server's base URL is stripped because the service appends
        // "/mobile-logs" itself, so "…/" becomes "…".
        preferences.edit().putString("sendLog", "true").putString("serverUrl", server.url("").toString().replaceAll("/$", ""))
            .putString("clientId", "client-7").commit();
        setWifi(true);
        service = Robolectric.buildService(SendLogService.class).create().get();
    }

    @After
    public void restore() throws Exception {
        TimeZone.setDefault(timeZone);
        server.shutdown();
    }

    private void setLocalHour(int hour) {
        // This offset makes the local hour equal hour: for hour 3 at 22 UTC it is 3 − 22 = −19,
        // which the next step wraps to +5.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Wrapping by a day keeps the offset within ±12 while the local hour stays the same.
        offset = offset < -12 ? offset + 24 : offset > 12 ? offset - 24 : offset;
        // %+03d gives a sign and two digits, so 5 becomes "+05" and the id reads "GMT+05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private void setWifi(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a Wi-Fi NetworkInfo whose connected state follows the argument; the service's
        // Wi-Fi check reads it through ConnectivityManager.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void nightlyTickUploadsLogAndStoresTime() throws Exception {
        new PersistentLog(app).log("row", ":one", 1);
        server.enqueue(new MockResponse().setResponseCode(201));
        service.execute();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/mobile-logs", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        // The client id is sent as form field "id"; Content-Length 8 is the length of "client-7".
        assertTrue(body.contains("name=\"id\"\r\nContent-Length: 8\r\n\r\nclient-7\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"ffsecurity."));
        assertTrue(body.matches("(?s).*Content-Type: text/csv.*\\dZ;row:one\r\n.*"));
        // Set only after a successful reply; the next test shows that 300 and 500 leave it at 0.
        assertTrue(preferences.getLong("lastUploadTime", 0) > 0);
        assertTrue(TestApplication.exportedLog(app).contains(
            "SendLogService:log:send: sendLog is true, wifi is true, interval is true, server is " + preferences.getString("serverUrl", "") + ", client is client-7, hour is 3\r\n"));

        // Within 23 hours of that upload the next tick sends nothing.
        service.execute();
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void nonSuccessStatusStoresNoUploadTime() throws Exception {
        // Both a redirect-range and a server-error status count as failure, and since no time is
        // stored the second tick still sends.
        for (int code : new int[] {300, 500}) {
            server.enqueue(new MockResponse().setResponseCode(code));
            service.execute();
            assertEquals(0, preferences.getLong("lastUploadTime", 0));
        }
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void noUploadWithoutWifiOrOutsideNightHours() throws Exception {
        setWifi(false);
        // The first tick is refused for Wi-Fi and the second for the hour; the logged inputs let
        // both reasons be asserted.
        service.execute();
        setWifi(true);
        setLocalHour(8);
        service.execute();

        assertEquals(0, server.getRequestCount());
        String log = TestApplication.exportedLog(app);
        assertTrue(log.contains("sendLog is true, wifi is false, interval is true"));
        assertTrue(log.contains("wifi is true, interval is true, server is http"));
        assertTrue(log.contains("hour is 8\r\n"));
    }

    @Test
    public void taskRemovalSchedulesRestartByAlarm() {
        // The intent passed is only the removed task's root intent; the test checks the alarm the
        // service schedules in response.
        service.onTaskRemoved(new Intent(app, MainActivity.class));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SendLogService.class.getName(), alarm.getComponent().getClassName());
    }
}
