/*
 * Runs a foreground service that keeps the process awake and shows one ongoing progress
 * notification while other code downloads or improves transcripts. Callers go through Companion.
 * update starts the service with title, text and progress extras, and while the shared running
 * flag is set it just reposts notification 8422 directly. Every shutdown path clears running and
 * releases the partial wake lock, so the next update starts the service afresh.
 */
package com.synelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.ranges.RangesKt;

public final class JobsService extends Service {
   public static final Companion Companion = new Companion();
   private static final String ACTION_UPDATE = "com.synelor.app.jobs.UPDATE";
   private static final String ACTION_STOP = "com.synelor.app.jobs.STOP";
   private static final String EXTRA_TITLE = "title";
   private static final String EXTRA_TEXT = "text";
   private static final String EXTRA_PROGRESS = "progress";
   private static final String CHANNEL_ID = "beez_jobs";
   private static final int NOTIFICATION_ID = 8422;
   private PowerManager.WakeLock wakeLock;
   /**
    * Static and volatile because Companion reads it from caller threads to choose between
    * reposting and starting the service; it is set only after startForeground has been called.
    */
   private static volatile boolean running;

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Low importance, so updates appear without sound; the labels follow the language selected
      // when the service is created.
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, AppText.INSTANCE.t(this, "Background work"), NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(AppText.INSTANCE.t(this, "Downloads and transcript improvements in progress"));
      this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (ACTION_STOP.equals(intent != null ? intent.getAction() : null)) {
         this.stopEverything();
         // Not sticky: the platform does not restart the service after it is killed.
         return START_NOT_STICKY;
      } else {
         String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
         if (title == null) {
            title = AppText.INSTANCE.t(this, "BEEZ is working");
         }

         String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
         if (text == null) {
            text = "";
         }

         int progress = intent != null ? intent.getIntExtra(EXTRA_PROGRESS, -1) : -1;
         // startForeground runs on every non-stop start, because update launches the service with
         // startForegroundService.
         this.startForeground(NOTIFICATION_ID, Companion.build(this, title, text, progress), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

         PowerManager.WakeLock current = this.wakeLock;
         // The lock is not reference counted and is acquired only when none is held, so repeated
         // updates neither stack holds nor extend the two-hour timeout.
         if (current == null || !current.isHeld()) {
            // partial wake lock, held for two hours at most
            PowerManager.WakeLock lock = this.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BEEZ:Jobs");
            lock.setReferenceCounted(false);
            lock.acquire(7200000L);
            this.wakeLock = lock;
         }

         running = true;
         return START_NOT_STICKY;
      }
   }

   @Override
   public void onTimeout(int startId, int fgsType) {
      this.stopEverything();
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
      this.stopEverything();
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public void onDestroy() {
      this.releaseWakeLock();
      running = false;
      super.onDestroy();
   }

   private final void stopEverything() {
      this.releaseWakeLock();
      running = false;
      this.stopForeground(STOP_FOREGROUND_REMOVE);
      this.stopSelf();
   }

   private final void releaseWakeLock() {
      PowerManager.WakeLock current = this.wakeLock;
      if (current != null && current.isHeld()) {
         current.release();
      }

      this.wakeLock = null;
   }

   public static final class Companion {
      public final boolean update(Context context, String title, String text, int progress) {
         // While running, the notification is replaced in place through the manager, which skips a
         // service round trip; otherwise the service is started and posts it itself.
         if (JobsService.running) {
            context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, this.build(context, title, text, progress));
            return true;
         } else {
            try {
               context.startForegroundService((new Intent(context, JobsService.class)).setAction(ACTION_UPDATE).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TEXT, text).putExtra(EXTRA_PROGRESS, progress));
               return true;
            } catch (RuntimeException e) {
               return false;
            }
         }
      }

      public final void stop(Context context) {
         // Nothing is sent when the service is not running, and failures to deliver the stop are
         // ignored.
         if (JobsService.running) {
            try {
               context.startService((new Intent(context, JobsService.class)).setAction(ACTION_STOP));
            } catch (RuntimeException e) {
            }

         }
      }

      // A negative progress shows an indeterminate bar.
      private final Notification build(Context context, String title, String text, int progress) {
         // Tapping opens MainActivity with clear-top and single-top flags; the pending intent is
         // immutable and updates its extras in place.
         PendingIntent pi = PendingIntent.getActivity(context, 1, (new Intent(context, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
         // Example: progress -1 clamps to 0 with an indeterminate bar, and 150 shows a full bar.
         // Ongoing and alert-once keep updates silent and stop the user from swiping the
         // notification away.
         return (new Notification.Builder(context, CHANNEL_ID)).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).setContentText(text).setStyle((new Notification.BigTextStyle()).bigText(text)).setCategory(Notification.CATEGORY_PROGRESS).setContentIntent(pi).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, RangesKt.coerceIn(progress, 0, 100), progress < 0).build();
      }

      private Companion() {
      }
   }
}
