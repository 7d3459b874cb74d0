/*
 * Runs a foreground service of microphone type while the Flutter side records a field session, and
 * shows one ongoing notification for it. The START action posts notification 8423, whose tap opens
 * MainActivity; STOP removes it and stops the service. Labels follow the interface language of
 * AppText.
 */
package com.synelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public final class RecordingService extends Service {
   private static final String ACTION_STOP = "com.synelor.app.recording.STOP";
   private static final String CHANNEL_ID = "beez_recording";
   private static final int NOTIFICATION_ID = 8423;

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, AppText.INSTANCE.t(this, "Recording"), NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(AppText.INSTANCE.t(this, "Shown whenever BEEZ is recording a field session"));
      this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (ACTION_STOP.equals(intent != null ? intent.getAction() : null)) {
         this.stopForeground(STOP_FOREGROUND_REMOVE);
         this.stopSelf();
         return START_NOT_STICKY;
      }
      PendingIntent pi = PendingIntent.getActivity(this, 2, (new Intent(this, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = (new Notification.Builder(this, CHANNEL_ID)).setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle(AppText.INSTANCE.t(this, "BEEZ is recording")).setContentText(AppText.INSTANCE.t(this, "Field session audio is being recorded. Tap to open.")).setCategory(Notification.CATEGORY_SERVICE).setContentIntent(pi).setOngoing(true).setOnlyAlertOnce(true).build();
      this.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      return START_NOT_STICKY;
   }
}
