/*
 * Tests the LoadNewBook service against local hosts that serve a temporary copy of the www tree,
 * so a test may rewrite the push file. startService creates, starts and idles the service. Tests
 * then check the notification posted under a fixed id, the pushpack preference holding the
 * announced package, and that the service stops itself and arms its half-hour alarm again. The
 * last test changes SDK_INT to check which Android levels restart the service from the alarm and
 * the boot broadcast.
 */
package com.draritro.ardiscatalog;

import static com.draritro.ardiscatalog.Catalogs.context;
import static com.draritro.ardiscatalog.Catalogs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.draritro.ardiscatalog.stubs.StubHosts;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoadNewBookTest {

    private static final String PUSH_URL = "https://www.books-host.example/data/files/catalog/newbookpush.txt";
    private static final int NOTIFICATION_ID = 30301234;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StubHosts hosts;
    private File push;

    @Before
    public void startHosts() throws Exception {
        // Each test gets its own copy of the www tree, so rewriting the push file cannot affect
        // other tests.
        hosts = new StubHosts(Catalogs.copyOfWww(temp.newFolder())).start();
        push = hosts.fileFor(PUSH_URL);
    }

    @After
    public void stopHosts() throws Exception {
        hosts.stop();
    }

    private static LoadNewBook startService() {
        // Uses start flags 0 and start id 1. Idling afterwards runs anything the start posted to
        // the main looper before the asserts.
        LoadNewBook service = Robolectric.buildService(LoadNewBook.class).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    private static Notification posted() {
        // Returns null when nothing was posted under that id, which the negative cases rely on.
        return shadowOf((NotificationManager) context().getSystemService(NotificationManager.class))
                .getNotification(NOTIFICATION_ID);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** The 30-minute alarm to BootcompleteReseiver is armed again. */
    private static ShadowAlarmManager.ScheduledAlarm assertAlarmArmed() {
        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fire within one minute of now plus 1,800,000 ms, which allows for the
        // time the test itself takes.
        long inHalfAnHour = System.currentTimeMillis() + 30 * 60_000L;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inHalfAnHour) < 60_000L);
        assertEquals(BootcompleteReseiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    @Test
    public void newPushPostsANotificationThatOpensTheStore() {
        LoadNewBook service = startService();

        Notification notification = posted();
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // The notification holds only the channel id, so the channel name is read through the
        // manager.
        assertEquals("catalog new", manager.getNotificationChannel(notification.getChannelId()).getName());
        assertEquals("Eugene Onegin", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A novel in verse, read by Irina Volkova, is out now.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("market://details?id=com.example.book.onegin",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        // Posting records the package in pushpack, the same value the next test presets to
        // suppress a repeat.
        assertEquals("com.example.book.onegin", preferences().getString("pushpack", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertAlarmArmed();
    }

    @Test
    public void knownShortOrImagelessPushPostsNothing() throws Exception {
        // pushpack already names the pushed package, so nothing may be posted.
        preferences().edit().putString("pushpack", "com.example.book.onegin").commit();
        startService();
        assertNull(posted());

        preferences().edit().clear().commit();
        // With preferences cleared, a four-line push that has no fifth line must neither post nor
        // record a package.
        Files.write(push.toPath(), Arrays.asList("newbook", "com.example.book.tales", "Fairy Tales", "Tales"));
        startService();
        assertNull(posted());
        assertNull(preferences().getString("pushpack", null));

        // A fifth line naming a picture the hosts do not serve still posts nothing and records
        // nothing.
        Files.write(push.toPath(), Arrays.asList("newbook", "com.example.book.tales", "Fairy Tales", "Tales",
                "https://www.books-host.example/pics/missing.png"));
        startService();
        assertNull(posted());
        assertNull(preferences().getString("pushpack", null));
        // The alarm is armed again even when nothing was posted.
        assertAlarmArmed();
    }

    @Test
    public void offlineFetchesNothingAndStops() {
        Catalogs.offline();
        LoadNewBook service = startService();

        // A request count of 0 shows that no HTTP fetch was tried while offline.
        assertEquals(0, hosts.requestCount());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertAlarmArmed();
    }

    @Test
    public void alarmAndBootRestartTheServiceOnlyBeforeAndroidO() throws Exception {
        Catalogs.offline();
        startService();
        ShadowAlarmManager.ScheduledAlarm alarm = assertAlarmArmed();
        // SDK_INT is changed by reflection, so its real value is saved here and restored in
        // finally, keeping later tests on the real level.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // At N_MR1, the level just below O, firing the alarm and a BOOT_COMPLETED broadcast
            // must each start LoadNewBook. getNextStartedService pops the queue, so each assert
            // sees only the start caused by the step just before it.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
            alarm.operation.send();
            idle();
            assertEquals(LoadNewBook.class.getName(),
                    shadowOf(context()).getNextStartedService().getComponent().getClassName());
            context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            assertEquals(LoadNewBook.class.getName(),
                    shadowOf(context()).getNextStartedService().getComponent().getClassName());

            // Back at the real level, the same alarm must start no service.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            alarm.operation.send();
            idle();
            assertNull(shadowOf(context()).getNextStartedService());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
