/*
 * Tests the birthday greeting and the yearly notification alarm. Signing in on the birthday shows
 * a greeting that can be dismissed once per day. It also schedules NotificationPublisher at 08:00
 * of the birthday, repeating yearly, and firing the alarm posts notification 100. The second test
 * checks that the alarm lands on the next 08:00 of the birthday, this year or next, and that a
 * recorded send leaves an existing alarm as it is. Birthdays are set through the backend user or
 * the birthdate preference, always in year 2000.
 */
package com.solvitra.soberlivingsync.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

public class BirthdayTest extends AppTestBase {
    /**
     * Captured once, so every date in a test refers to the same day.
     */
    private final LocalDate today = LocalDate.now();

    @Test
    public void onTheBirthdayTheGreetingShowsOnceADayAndTheYearlyAlarmPostsTheNotification() {
        signIn(today);

        Dialog greeting = ShadowDialog.getLatestDialog();
        assertTrue(greeting.isShowing());
        assertEquals("Sam", ((TextView) greeting.findViewById(R.id.birthdayName)).getText().toString());
        ScheduledAlarm alarm = host.alarm(NotificationPublisher.class);
        LocalDateTime eight = today.atTime(8, 0);
        // If 08:00 today has already passed, a year is added. For example, running at 09:30
        // expects 08:00 on the same day next year.
        assertEquals(millis(eight.isBefore(LocalDateTime.now()) ? eight.plusYears(1) : eight), alarm.triggerAtTime);
        // 31536000000 ms is 365 days of 86400000 ms.
        assertEquals(31536000000L, alarm.interval);
        assertEquals(0, shadowOf(alarm.operation).getRequestCode());

        greeting.findViewById(R.id.birthdayDismiss).performClick();
        assertFalse(greeting.isShowing());
        // startsWith is used because the stored value has a time after the date, like the 09:00:00
        // values written below.
        assertTrue(preferences().getString("birthdaySeen", "").startsWith(today.toString()));
        // Once dismissed today, the greeting must not come back on resume.
        assertFalse(resumeShows());

        host.fire(NotificationPublisher.class);
        // The notification is looked up by its id, 100.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("Congrats Sam!", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(preferences().getString("birthdaySent", "").startsWith(today.toString()));
    }

    @Test
    public void theAlarmIsTheNextEightOClockOfTheBirthdayThisYearOrNextAndIsLeftOnceSent() {
        // A birthday tomorrow shows no greeting, and the alarm is tomorrow at 08:00.
        signIn(today.plusDays(1));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(millis(today.plusDays(1).atTime(8, 0)), host.alarm(NotificationPublisher.class).triggerAtTime);

        AppHelper.setCurrentUser(null);
        // commit writes the preference synchronously, so the change is in place before the resume
        // below.
        preferences().edit().putString("birthdate", birthdate(today.minusDays(1))).commit();
        assertFalse(resumeShows());
        // Yesterday's birthday has passed this year, so 08:00 of that day next year is expected.
        long nextYear = millis(today.minusDays(1).plusYears(1).atTime(8, 0));
        assertEquals(nextYear, host.alarm(NotificationPublisher.class).triggerAtTime);

        // sent before: the alarm stays; seen yesterday: today's greeting shows
        preferences().edit().putString("birthdate", birthdate(today)).putString("birthdaySent", "2020-01-01 08:00:00")
                .putString("birthdaySeen", today.minusDays(1) + " 09:00:00").commit();
        assertTrue(resumeShows());
        // The expected value still holds yesterday's date a year on, so an equal trigger shows the
        // alarm was not moved to today.
        assertEquals(nextYear, host.alarm(NotificationPublisher.class).triggerAtTime);
    }

    private void signIn(LocalDate birthday) {
        // Changes to the backend data lock on it, as the server's request handler does.
        synchronized (backend.data) { backend.data.users.get(0).birthdate = birthdate(birthday); }
        signIn();
    }

    private static String birthdate(LocalDate day) {
        // The year is fixed at 2000, so birthdays differ from today only by month and day. The
        // format is the server's date-time form.
        return day.withYear(2000) + "T00:00:00.000";
    }

    private static long millis(LocalDateTime t) {
        // Epoch millis in the system default zone, for comparison with the alarm's trigger time.
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
