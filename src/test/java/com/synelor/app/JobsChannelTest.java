/*
 * J8 background-work notification, J9 interface language, J10 sync scheduling, J11 device state
 * and J12 the background sync run, through the jobs channel and the Dart backgroundSync
 * entrypoint.
 */
package com.synelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class JobsChannelTest extends ChannelTest {
    private Notification jobsNotification() {
        // Takes the first active notification as the jobs one, so it relies on the jobs
        // notification being the only one posted at that point.
        return host.app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
    }

    @Test
    public void updateShowsProgressAndStopRemovesIt() {
        // The update call answers true, and DeviceHost echoes the posted notification as
        // "notification TITLE | TEXT".
        assertEquals(true, ok("jobs", "update", "title", "Sync", "text", "3 of 10", "progress", 30));
        assertTrue(printed("notification Sync | 3 of 10"));
        assertEquals(30, jobsNotification().extras.getInt(Notification.EXTRA_PROGRESS));
        // A progress above 100 is capped: 150 is asked for here, and the next line reads back 100.
        ok("jobs", "update", "title", "Sync", "text", "4 of 10", "progress", 150);
        assertEquals(100, jobsNotification().extras.getInt(Notification.EXTRA_PROGRESS));
        // The notification is ongoing while work runs, so it cannot be swiped away.
        assertTrue((jobsNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        ok("jobs", "stop");
        assertTrue(printed("notification removed Sync"));
        // An update with no arguments falls back to the title "App" with empty text. With no
        // progress given, the bar becomes indeterminate.
        ok("jobs", "update");
        assertTrue(printed("notification App | "));
        assertTrue(jobsNotification().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void languageChangesTheLabels() {
        // The first update creates the notification channel, which DeviceHost prints with its
        // label in the default language.
        ok("jobs", "update", "text", "1");
        assertTrue(printed("channel Background work"));
        ok("jobs", "stop");
        // After the language changes, the channel line printed by the next update carries the
        // translated name.
        ok("jobs", "setLanguage", "language", "ar");
        ok("jobs", "update", "text", "2");
        assertTrue(printed("channel \u0627\u0644\u0639\u0645\u0644 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629"));
        assertEquals("\u062a\u0630\u0643\u064a\u0631", AppText.INSTANCE.t(host.app, "Reminder"));
        // A key with no translation comes back unchanged.
        assertEquals("Unknown key", AppText.INSTANCE.t(host.app, "Unknown key"));
        // A setLanguage call with no language restores the English labels.
        ok("jobs", "setLanguage");
        assertEquals("Reminder", AppText.INSTANCE.t(host.app, "Reminder"));
    }

    @Test
    public void deviceStateIsReported() {
        // The host's default active network counts as unmetered.
        assertEquals("unmetered", ok("jobs", "network"));
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // A network that has INTERNET but lacks NOT_METERED reads as metered.
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        assertEquals("metered", ok("jobs", "network"));
        // Capabilities with nothing set read as "none".
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertEquals("none", ok("jobs", "network"));
        // isCharging follows BatteryManager, which this test switches through its shadow.
        assertEquals(false, ok("jobs", "isCharging"));
        shadowOf(host.app.getSystemService(BatteryManager.class)).setIsCharging(true);
        assertEquals(true, ok("jobs", "isCharging"));
    }

    @Test
    public void scheduledSyncRunsUntilCancelled() {
        // Scripts the Dart backgroundSync side so that its run ends with done("success").
        line("background background done \"success\"");
        // With soon set to true, the periodic beez-sync work runs at once. The one-off
        // beez-sync-soon work runs after more than 19 s and at most 21 s, as the two waits below
        // show.
        ok("jobs", "scheduleSync", "soon", true);
        assertTrue(printed("work run beez-sync SyncWorker"));
        assertTrue(printed("work beez-sync -> success"));
        line("wait 19000");
        assertFalse(printed("work run beez-sync-soon SyncWorker"));
        line("wait 2000");
        assertTrue(printed("work beez-sync-soon -> success"));
        // Work already enqueued under its name is kept.
        int lines = host.out.size();
        ok("jobs", "scheduleSync");
        // Only the answer line is added, so the already enqueued work is not run again.
        assertEquals(lines + 1, host.out.size());
        ok("jobs", "cancelSync");
        // Thirty minutes pass after cancelSync, and only the cancel answer is added, so no
        // periodic run follows.
        line("wait 1800000");
        assertEquals(lines + 2, host.out.size());
    }

    @Test
    public void backgroundSyncServesDartAndRetries() {
        // Each scripted line is a call that the background entrypoint makes, in this order, before
        // it reports done.
        line("background jobs isCharging");
        line("background jobs network");
        line("background jobs update {\"title\":\"x\"}");
        line("background jobs other");
        line("background reminders notificationsEnabled");
        // A syncReminders call without a reminders list is refused with invalid_reminders.
        line("background reminders syncReminders {\"organizationId\":\"o\"}");
        line("background reminders syncReminders {\"organizationId\":\"o\",\"reminders\":[{\"id\":\"a\",\"dueAtEpochMillis\":4102444800000}]}");
        // Ending with "retry" makes the worker return retry instead of success.
        line("background background done \"retry\"");
        ok("jobs", "scheduleSync");
        for (String answer : new String[] {"jobs isCharging -> success true", "jobs network -> success \"unmetered\"",
                "jobs update -> success null", "jobs other -> notImplemented", "reminders notificationsEnabled -> success false",
                "reminders syncReminders -> error invalid_reminders Reminder list is unavailable",
                "reminders syncReminders -> success null", "background done -> success null"}) {
            assertTrue(answer, printed("background " + answer));
        }
        // Only the valid syncReminders call armed an alarm.
        assertEquals(1, shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertTrue(printed("work beez-sync -> retry"));
        assertEquals(1, Collections.frequency(host.out, "work run beez-sync SyncWorker"));
        // The next done call carries no result, and the run after the retry finishes with success.
        line("background background done");
        line("wait 60000");
        // The retried run comes within 60 s, which makes two runs in all.
        assertEquals(2, Collections.frequency(host.out, "work run beez-sync SyncWorker"));
        assertTrue(printed("work beez-sync -> success"));
    }
}
