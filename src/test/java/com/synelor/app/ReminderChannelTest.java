/*
 * J14 reminder sync, J15 a reminder firing and J16 reminders after boot, through the reminders
 * channel and the alarm broadcasts.
 */
package com.synelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderChannelTest extends ChannelTest {
    /**
     * The due time is one minute after the test object is created, so a wait of 61000 ms passes
     * it.
     */
    private final long due = System.currentTimeMillis() + 60_000;

    private Map<String, Object> reminder(String id, String title) {
        // The zone is fixed so that the expected HH:mm time can be formatted in the same zone.
        return map("id", id, "title", title, "dueAtEpochMillis", due, "timezone", "Asia/Riyadh");
    }

    private List<String> alarms() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // substring(29) strips a 29-character action prefix, which leaves the reminder id.
            // Sorting makes the list independent of the order in which alarms are kept.
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction().substring(29));
        }
        actions.sort(null);
        return actions;
    }

    private void sync(String organization, Object... reminders) {
        ok("reminders", "syncReminders", "organizationId", organization, "reminders", Arrays.asList(reminders));
    }

    @Test
    public void syncArmsAndCancelsAlarmsPerOrganization() {
        // Entries without a due time (c) or without an id (the last one) arm nothing, so only a
        // and b get alarms here.
        sync("org", reminder("a", "A"), reminder("b", "B"), map("id", "c"), map("dueAtEpochMillis", due));
        // Each organization's alarms are kept apart: syncing org1 leaves org's alarms alone.
        sync("org1", reminder("d", "D"));
        assertEquals(Arrays.asList("a", "b", "d"), alarms());
        // Resyncing org with only a cancels b, and leaves org1's d armed.
        sync("org", reminder("a", "A"));
        assertEquals(Arrays.asList("a", "d"), alarms());
        // A missing reminders list or a missing organization both give invalid_reminders. Neither
        // changes the armed alarms.
        assertError("invalid_reminders", call("reminders", "syncReminders", "organizationId", "org"));
        assertError("invalid_reminders", call("reminders", "syncReminders"));
        assertEquals(Arrays.asList("a", "d"), alarms());
    }

    @Test
    public void dueReminderShowsAndOpensTheApp() {
        // The permission is granted so that the due reminders are actually posted.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        char[] longTitle = new char[250];
        Arrays.fill(longTitle, 'x');
        // The 250-character title shows how long titles are cut.
        sync("org", reminder("a", "Visit farm"), reminder("b", new String(longTitle)));
        line("wait 61000");
        String time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Riyadh")).format(Instant.ofEpochMilli(due));
        assertTrue(printed("notification BEEZ reminder | Visit farm \u00b7 " + time));
        // Only the first 200 characters of the title are kept, followed by " · " and the due time
        // as HH:mm.
        assertTrue(printed("notification BEEZ reminder | " + new String(longTitle, 0, 200) + " \u00b7 " + time));
        Notification shown = host.app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("org", open.getStringExtra("beez_reminder_organization_id"));
        // Either reminder can come first among the active notifications, so both ids are accepted.
        assertTrue(Arrays.asList("a", "b").contains(open.getStringExtra("beez_reminder_id")));
        // A shown reminder is no longer stored, so a boot does not arm it again.
        line("boot");
        assertEquals(Arrays.asList(), alarms());
    }

    @Test
    public void withNotificationsOffTheReminderStaysForBoot() {
        // Without POST_NOTIFICATIONS, notificationsEnabled answers false.
        assertEquals(false, ok("reminders", "notificationsEnabled"));
        sync("org", reminder("a", "A"));
        line("wait 61000");
        // Nothing is shown, yet the fired alarm is gone. The reminder stays stored, so a boot arms
        // a again.
        assertFalse(host.out.stream().anyMatch(line -> line.startsWith("notification ")));
        assertEquals(Arrays.asList(), alarms());
        line("boot");
        assertEquals(Arrays.asList("a"), alarms());
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        // An intent with any other action is ignored, and a stays armed exactly once.
        new ReminderRestoreReceiver().onReceive(host.app, new Intent("other"));
        assertEquals(1, alarms().size());
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, ok("reminders", "notificationsEnabled"));
        // MY_PACKAGE_REPLACED restores the alarms as well, and a is still armed exactly once.
        new ReminderRestoreReceiver().onReceive(host.app, replaced);
        assertEquals(Arrays.asList("a"), alarms());
    }

    @Test
    public void alarmAccessAndSettingsAnswer() {
        assertEquals(false, ok("reminders", "exactAlarmsAllowed"));
        ok("reminders", "openExactAlarmSettings");
        // Without exact-alarm access, openExactAlarmSettings starts the
        // REQUEST_SCHEDULE_EXACT_ALARM screen.
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", host.activities.get(0).getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, ok("reminders", "exactAlarmsAllowed"));
        ok("reminders", "openExactAlarmSettings");
        ok("reminders", "openNotificationSettings");
        // Once access is allowed, openExactAlarmSettings starts nothing. That leaves two
        // activities: the first request and the notification settings.
        assertEquals(2, host.activities.size());
        // The notification settings screen is opened for this app's package.
        assertEquals("com.synelor.app", host.activities.get(1).getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
