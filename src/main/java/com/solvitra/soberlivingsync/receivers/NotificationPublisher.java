/*
 * Posts a congratulation notification saying another 30 days clean and sober have passed, with the
 * user's first name in the title, whenever this receiver gets a broadcast. onReceive stores the
 * Context and NotificationManager in fields and then calls createBirthdayNotification, which reads
 * both, so that order must hold. The name comes from AppHelper's current user, or from the
 * "first_name" entry in the "preferences" file when there is no current user. After posting, the
 * send time is saved as "birthdaySent" in that same preferences file.
 */
package com.solvitra.soberlivingsync.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.MainActivity;
import com.solvitra.soberlivingsync.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Context context;
    /**
     * Pattern for the "birthdaySent" value: four-digit year, month and day, then 24-hour time down
     * to seconds, in the default time zone.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createBirthdayNotification();

    }

    @SuppressWarnings("deprecation")
    private void createBirthdayNotification(){

        Intent notificationIntent = new Intent(context,MainActivity.class);

        // Tapping the notification opens MainActivity. Request code 0 keeps this PendingIntent
        // separate from the one built with request code 10 in SoberDayNotificationPublisher, and
        // FLAG_UPDATE_CURRENT reuses a matching one instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String firstName;

        // With no current user, the name saved in preferences is used, and an empty name is the
        // fallback when none was saved.
        if(AppHelper.getCurrentUser() == null) {
            SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            firstName = sp.getString("first_name", "");
        } else {
            firstName = AppHelper.getCurrentUser().getFirst_name();
        }

        // On API 21 and later the notification icon is tinted app_blue. Older versions show the
        // full app icon with no color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.tac_logo_notification)
                    .setColor(ContextCompat.getColor(context, R.color.app_blue))
                    .setContentText("Another 30 days clean and sober!")
                    .setContentTitle("Congrats " + firstName +"!");

            notificationBuilder
                    .setContentIntent(contentIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentText("Another 30 days clean and sober!")
                    .setContentTitle("Congrats " + firstName +"!");

            notificationBuilder
                    .setContentIntent(contentIntent);
        }

        // Auto-cancel dismisses the notice once it is tapped. ID 100 differs from the 101 used for
        // the sober-day notice, so neither replaces the other, while a repeat of this broadcast
        // replaces its own earlier notice.
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Display the notification
        notificationManager.notify(100, notification);

        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // apply() writes asynchronously, so onReceive returns without waiting for the disk write.
        sp.edit().putString("birthdaySent", formatter.format(new Date())).apply();

    }

}
