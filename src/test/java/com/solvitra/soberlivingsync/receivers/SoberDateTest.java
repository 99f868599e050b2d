/*
 * Tests the monthly sober-date greeting and alarm. On the sober date's day of month a greeting
 * shows once, and SoberDayNotificationPublisher is scheduled at 08:00, repeating every 30 days
 * with request code 10. Firing that alarm posts notification 101. The second test checks the alarm
 * for a date on the 1st, and that a date on the 31st counts on the month's last day. Sign-in also
 * sets the birthday to tomorrow, which BirthdayTest shows brings no birthday greeting.
 */
package com.solvitra.soberlivingsync.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.AppTestBase;
import com.solvitra.soberlivingsync.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import stub.backend.Data;

public class SoberDateTest extends AppTestBase {
    private final LocalDate today = LocalDate.now();

    @Test
    public void onTheMonthlyDayTheGreetingShowsOnceAndTheMonthlyAlarmPostsTheNotification() {
        // Four years back keeps the same day of month, so today is a monthly day.
        signIn(today.minusYears(4));

        Dialog greeting = ShadowDialog.getLatestDialog();
        assertTrue(greeting.isShowing());
        assertEquals("Sam", ((TextView) greeting.findViewById(R.id.soberDayName)).getText().toString());
        ScheduledAlarm alarm = host.alarm(SoberDayNotificationPublisher.class);
        assertEquals(next(today), alarm.triggerAtTime);
        // 2592000000 ms is 30 days of 86400000 ms.
        assertEquals(2592000000L, alarm.interval);
        // Request code 10, distinct from the birthday alarm's 0.
        assertEquals(10, shadowOf(alarm.operation).getRequestCode());

        greeting.findViewById(R.id.soberDayDismiss).performClick();
        assertFalse(greeting.isShowing());
        assertTrue(preferences().getString("soberDateSeen", "").startsWith(today.toString()));
        assertFalse(resumeShows());

        host.fire(SoberDayNotificationPublisher.class);
        // The notification is looked up by its id, 101.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("Congrats Sam!", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(preferences().getString("soberDateSent", "").startsWith(today.toString()));
    }

    @Test
    public void theAlarmIsTheNextMonthlyDayAndAThirtyFirstShowsOnTheMonthsLastDay() {
        signIn(LocalDate.of(2019, 12, 1));
        // A date on the 1st shows the greeting only when today is the 1st.
        assertEquals(today.getDayOfMonth() == 1, ShadowDialog.getLatestDialog() != null);
        // Expected trigger is 08:00 on this month's 1st, or on next month's 1st once that has
        // passed.
        assertEquals(next(today.withDayOfMonth(1)), host.alarm(SoberDayNotificationPublisher.class).triggerAtTime);

        AppHelper.setCurrentUser(null);
        preferences().edit().putString("sober_date", "2020-01-31T00:00:00.000").commit();
        // A date on the 31st must show exactly when today is the month's last day, such as the
        // 30th of a 30-day month.
        assertEquals(today.getDayOfMonth() == today.lengthOfMonth(), resumeShows());

        preferences().edit().putString("sober_date", today.minusYears(4) + "T00:00:00.000")
                .putString("soberDateSeen", today.minusDays(1) + " 09:00:00").commit();
        // Seen only yesterday, so today's monthly day shows again.
        assertTrue(resumeShows());
    }

    private void signIn(LocalDate soberDate) {
        synchronized (backend.data) {
            Data.User user = backend.data.users.get(0);
            user.soberDate = soberDate;
            // Tomorrow's month and day in year 2000, in the server form.
            user.birthdate = today.plusDays(1).withYear(2000) + "T00:00:00.000";
        }
        signIn();
    }

    /** 08:00 of the day, or of the same day next month once that has passed. */
    private static long next(LocalDate day) {
        LocalDateTime eight = day.atTime(8, 0);
        // plusMonths clamps to the last valid day. So on the 31st of a month followed by a 30-day
        // month, the expected trigger falls on that month's 30th.
        return (eight.isBefore(LocalDateTime.now()) ? eight.plusMonths(1) : eight).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
