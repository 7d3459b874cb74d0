/*
 * Receives a due reminder's alarm and hands its stored JSON payload to ReminderAlarms.show, which
 * posts the notification.
 */
package com.synelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String payload = intent.getStringExtra("reminder_payload");
        if (payload == null) return;
        try {
            ReminderAlarms.INSTANCE.show(ctx, new JSONObject(payload));
        } catch (JSONException ignored) {
            // A payload that is not JSON names no reminder to show.
        }
    }
}
