/*
 * Posts and removes the app's notifications. sendNotificationCompat builds an auto-cancelling,
 * high-priority notification titled with the app name that opens MainActivity_ on tap. It posts
 * the notification under an id derived from a base constant and the caller's type, so each type
 * replaces only its own earlier notification. cancelPermanentNotification cancels the base id
 * itself. vibrate plays one of three fixed patterns.
 */
package com.albelio.datamanagermonitor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.activities.MainActivity_;

public class NotificationUtils {
    /**
     * Base notification id; sends post under base + 1 + type, so type 2 gives 2014060213, while
     * the cancel method targets the base value itself.
     */
    private static final int PERMANENT_NOTIFICATION_ID = 2014060210;
    public static void sendNotificationCompat(String text, Context context, int type) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(ns);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_icon);
        Intent notIntent = new Intent(context,
                MainActivity_.class);
        // If MainActivity_ is already running in the task, the activities above it are closed and
        // it is brought to the front instead of starting a second copy.
        notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no flags, so every notification shares one PendingIntent that opens
        // MainActivity_ with no extras.
        PendingIntent contIntent = PendingIntent.getActivity(
                context, 0, notIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context)
                .setSmallIcon(R.drawable.ic_cloud)
                .setLargeIcon(icon)
                .setContentTitle(
                        context.getResources().getString(
                                R.string.app_name))
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[0])
                .setContentIntent(contIntent)
                .setAutoCancel(true).
                setContentText(text);


        mNotificationManager.notify(PERMANENT_NOTIFICATION_ID + 1 + type, mBuilder.build());
    }

    public static void cancelPermanentNotification(Context context){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(ns);
        mNotificationManager.cancel(PERMANENT_NOTIFICATION_ID);
    }

    /**
     * Each pattern is in milliseconds: an initial delay of 0, then vibrate, pause, vibrate; repeat
     * index -1 plays it once. Pattern 1 is 100 on, 100 off, 100 on, and any patron other than 1, 2
     * or 3 does nothing.
     */
    private static void vibrate(int patron, Context context){
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        int largo=200;
        int corto=100;
        if(patron==1){
            long[] pattern = {0, corto,corto,corto};
            v.vibrate(pattern, -1);
        }else if(patron==2){
            long[] pattern = {0, corto,corto,largo};
            v.vibrate(pattern, -1);
        }else if(patron==3){
            long[] pattern = {0, largo,largo,largo};
            v.vibrate(pattern, -1);
        }
    }

}
