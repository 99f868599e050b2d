/*
 * Posts the "another 30 days clean and sober" notification under ID 101 each time its broadcast
 * arrives, with the user's first name in the title. onReceive first stores the Context and
 * NotificationManager in fields, and only then does createSoberDayNotification read them. The name
 * comes from AppHelper's current user, or from the "first_name" preference when there is no
 * current user. The time of posting is then recorded as "soberDateSent" in the "preferences" file.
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

public class SoberDayNotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Context context;
    /**
     * Timestamp format for "soberDateSent": date, then 24-hour time with seconds.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createSoberDayNotification();

    }

    @SuppressWarnings("deprecation")
    private void createSoberDayNotification(){

        Intent notificationIntent = new Intent(context,MainActivity.class);

        // Request code 10 differs from the 0 used by NotificationPublisher. Both open
        // MainActivity, yet each receiver gets its own PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes it in place.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 10, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String firstName;

        // The current user wins, then the stored "first_name". If neither is present, the title
        // holds an empty name.
        if(AppHelper.getCurrentUser() == null) {
            SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            firstName = sp.getString("first_name", "");
        } else {
            firstName = AppHelper.getCurrentUser().getFirst_name();
        }


        // API 21 and later use the notification drawable tinted app_blue. Earlier versions fall
        // back to app_icon and set no color.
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

        // FLAG_AUTO_CANCEL clears the notice when the user taps it. ID 101 keeps it from
        // overwriting NotificationPublisher's ID 100, but a second sober-day broadcast replaces
        // the first.
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Display the notification
        notificationManager.notify(101, notification);

        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Saved after notify, so the stored time marks a notice that was actually handed to
        // NotificationManager.
        sp.edit().putString("soberDateSent", formatter.format(new Date())).apply();

    }
}
