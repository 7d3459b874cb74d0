/*
 * Re-arms all stored reminder alarms when the device finishes booting or the app package is
 * replaced, and ignores any other broadcast.
 */
package com.synelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class ReminderRestoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)
                && !Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED))
            return;
        ReminderAlarms.INSTANCE.restore(ctx);
    }
}
