/*
 * Keeps device alarms for reminders in step with a per-organization list. Each reminder with a
 * string id and a numeric due time is stored as a JSON payload in private preferences under
 * reminder:<org>:<id>, then armed as a broadcast to ReminderAlarmReceiver. The stored payloads are
 * the only record of pending alarms: sync cancels and deletes entries that left the list, restore
 * re-arms every stored entry, and show posts the notification and drops its entry. An alarm is
 * matched for cancellation by an intent whose action and data carry the id.
 */
package com.synelor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ReminderAlarms {
    private static final String PREFS = "beez_reminder_alarms";
    /**
     * Keys take the form PREFIX + organizationId + ":" + id. sync filters by the
     * organization-specific prefix, while restore filters by this bare prefix and so covers every
     * organization.
     */
    private static final String PREFIX = "reminder:";
    private static final String CHANNEL = "beez_reminders";
    private static final String EXTRA_PAYLOAD = "reminder_payload";

    public static final ReminderAlarms INSTANCE = new ReminderAlarms();

    private ReminderAlarms() {}

    /**
     * From API 33 both the runtime POST_NOTIFICATIONS grant and the app-level toggle must hold.
     * Earlier versions have no such runtime permission, so only the toggle counts.
     */
    public final boolean notificationsEnabled(Context ctx) {
        NotificationManager manager =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 33) {
            return ctx.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
                && manager.areNotificationsEnabled();
        }
        return manager.areNotificationsEnabled();
    }

    /**
     * Below API 31 exact alarms need no special access, so this reports true. When it returns
     * false, scheduleStored falls back to an inexact alarm.
     */
    public final boolean exactAlarmsAllowed(Context ctx) {
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager alarms =
            (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return alarms.canScheduleExactAlarms();
    }

    /**
     * Reminders without a String id are skipped entirely. A reminder with an id but no numeric
     * dueAtEpochMillis is still counted as active, so its existing stored entry survives even
     * though schedule writes nothing new.
     */
    public final void sync(Context ctx,
                           String organizationId,
                           List<? extends Map<String, ? extends Object>> reminders) {
        try {
            // The trailing colon keeps organization "a" from matching keys of organization "ab".
            String prefix = PREFIX + organizationId + ":";
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            List<String> activeKeys = new ArrayList<>();
            for (Map<String, ? extends Object> reminder : reminders) {
                Object id = reminder.get("id");
                String key = null;
                if (id instanceof String) {
                    schedule(ctx, organizationId, (String) id, reminder);
                    key = key(organizationId, (String) id);
                }
                if (key != null) activeKeys.add(key);
            }
            Set<String> active = CollectionsKt.toSet(activeKeys);
            // Only this organization's keys that are absent from the new list are stale. Their
            // stored payload is read first because it is needed to rebuild the matching intent for
            // cancellation.
            for (String stale : prefs.getAll().keySet()) {
                if (!stale.startsWith(prefix) || active.contains(stale)) continue;
                String payload = prefs.getString(stale, null);
                if (payload != null) cancelAlarm(ctx, new JSONObject(payload));
                prefs.edit().remove(stale).apply();
            }
        } catch (JSONException e) {
            // A JSONException from put or parsing escapes as an unchecked throw, so callers see it
            // although sync declares nothing.
            throw sneakyThrow(e);
        }
    }

    /**
     * Pending alarms do not survive a reboot, so this re-arms them from storage. An entry whose
     * payload fails to parse or schedule is deleted rather than retried.
     */
    public final void restore(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object payload = entry.getValue();
            if (!entry.getKey().startsWith(PREFIX) || !(payload instanceof String)) continue;
            try {
                scheduleStored(ctx, new JSONObject((String) payload));
            } catch (Exception ignored) {
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * Runs when an alarm fires. The channel is created on every call. When notifications are
     * disabled, the method returns before the removal at the end, so that entry stays stored and
     * restore will arm it again.
     */
    public final void show(Context ctx, JSONObject payload) {
        NotificationManager manager =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            AppText.INSTANCE.t(ctx, "Reminders"),
            NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(
            AppText.INSTANCE.t(ctx, "Reminders you scheduled in BEEZ"));
        manager.createNotificationChannel(channel);
        if (!notificationsEnabled(ctx)) return;

        String id = payload.optString("id");
        String organizationId = payload.optString("organizationId");
        String title = payload.optString("title", AppText.INSTANCE.t(ctx, "Reminder"));
        ZoneId zone;
        try {
            // An unknown or malformed zone id falls back to UTC, and a missing dueAtEpochMillis
            // reads as 0.
            zone = ZoneId.of(payload.optString("timezone", "UTC"));
        } catch (Exception ignored) {
            zone = ZoneId.of("UTC");
        }
        String time = DateTimeFormatter
            .ofPattern("HH:mm")
            .withZone(zone)
            .format(Instant.ofEpochMilli(payload.optLong("dueAtEpochMillis")));
        Intent open = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("beez_reminder_id", id)
            .putExtra("beez_reminder_organization_id", organizationId);
        // Extras alone do not distinguish PendingIntents, so the request code id.hashCode() gives
        // each reminder its own tap intent. FLAG_UPDATE_CURRENT refreshes the extras when one
        // already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, id.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(
                AppText.INSTANCE.t(ctx, "BEEZ reminder"))
            .setContentText(title + " · " + time)
            .setStyle(new Notification.BigTextStyle().bigText(title + " · " + time))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build();
        // Using the id as tag with fixed number 0 means a repeat of the same reminder replaces its
        // earlier notification rather than stacking.
        manager.notify(id, 0, notification);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(key(organizationId, id)).apply();
    }

    private void schedule(Context ctx,
                          String organizationId,
                          String id,
                          Map<String, ? extends Object> data) throws JSONException {
        Object epoch = data.get("dueAtEpochMillis");
        // Only Number values count. A numeric string would be ignored, and nothing would be stored
        // or scheduled.
        Long dueAt = epoch instanceof Number ? ((Number) epoch).longValue() : null;
        if (dueAt == null) return;
        JSONObject payload = new JSONObject();
        payload.put("id", id);
        payload.put("organizationId", organizationId);
        Object title = data.get("title");
        // Non-string titles become "Reminder", and the title is cut to its first 200 characters
        // before it is stored.
        payload.put("title", StringsKt.take(title instanceof String ? (String) title : "Reminder", 200));
        payload.put("dueAtEpochMillis", dueAt.longValue());
        Object timezone = data.get("timezone");
        payload.put("timezone", timezone instanceof String ? (String) timezone : "UTC");
        // The payload is persisted before the alarm is armed, so restore and sync can later
        // rebuild or cancel it.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key(organizationId, id), payload.toString()).apply();
        scheduleStored(ctx, payload);
    }

    private void scheduleStored(Context ctx, JSONObject payload) {
        String id = payload.optString("id");
        if (StringsKt.isBlank(id)) return;
        Intent intent = intentFor(ctx, id).putExtra(EXTRA_PAYLOAD, payload.toString());
        // The request code is always 0. PendingIntents still differ per reminder because intentFor
        // puts the id into action and data, which take part in intent matching while extras do
        // not. FLAG_UPDATE_CURRENT swaps in the new payload extra on reschedule.
        PendingIntent operation = PendingIntent.getBroadcast(ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Past or missing due times are pushed to one second from now. For example, a reminder due
        // an hour ago that is restored after a reboot fires about 1000 ms later instead of being
        // dropped.
        long at = Math.max(payload.optLong("dueAtEpochMillis"), System.currentTimeMillis() + 1_000);
        if (exactAlarmsAllowed(ctx))
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation);
        else
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation);
    }

    private void cancelAlarm(Context ctx, JSONObject payload) {
        String id = payload.optString("id");
        if (StringsKt.isBlank(id)) return;
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled.
        PendingIntent operation = PendingIntent.getBroadcast(
            ctx, 0, intentFor(ctx, id), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (operation != null) {
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
            // The PendingIntent itself is also cancelled, so a later FLAG_NO_CREATE lookup finds
            // none.
            operation.cancel();
        }
    }

    private Intent intentFor(Context ctx, String id) {
        // scheduleStored and cancelAlarm both build their intent here. The same component, action
        // and data identify the same alarm, so any change must keep them identical.
        return new Intent(ctx, ReminderAlarmReceiver.class)
            .setAction("com.synelor.app.REMINDER_DUE:" + id)
            .setData(Uri.parse("beez-reminder://alarm/" + id));
    }

    private String key(String organizationId, String id) {
        return PREFIX + organizationId + ":" + id;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
