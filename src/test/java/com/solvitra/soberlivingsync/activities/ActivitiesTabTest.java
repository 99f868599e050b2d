/*
 * Covers the activities tab. Today's rows are sorted by title, with daily or weekly boxes filled
 * by progress, an excess count, the program day, and a background chosen by the hour. Day arrows
 * are held to the program window. Past days hide the moods and disable the add buttons, and
 * tapping the date returns to today. On a first run with nothing from the server, a spinner shows
 * until the sync answers; a later visit to the tab shows the empty view instead.
 */
package com.solvitra.soberlivingsync.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvitra.soberlivingsync.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivitiesTabTest extends ActivityListTestBase {

    @Test
    public void todaysActivitiesShowSortedWithTheirBoxesTheCountPastTheRequirementAndTheProgramDay() {
        // Progress is added on the stub server before the list opens, so it arrives through the
        // first sync.
        progress("Attend a meeting", 0, 3);
        progress("Call your sponsor", 0, 1);
        progress("Go to the gym", 0, 1);
        ListView list = openList();
        Activity main = host.top();

        List<String> titles = new ArrayList<>();
        // getChildCount covers the rows actually laid out. The tall screen from the base class
        // lays out all five.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.activityTitle)).getText().toString());
        assertEquals(Arrays.asList("Attend a meeting", "Call your sponsor", "Go to the gym", "Journal", "Volunteer"), titles);
        View meeting = row(list, "Attend a meeting");
        // "Attend a meeting" has a single daily box, filled by its three progresses. The excess
        // view shows 3.
        assertEquals("1/1", boxes(meeting, R.id.dailyItemLayout));
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.excessLayout).getVisibility());
        assertEquals("3", ((TextView) meeting.findViewById(R.id.excessCount)).getText().toString());
        View sponsor = row(list, "Call your sponsor");
        // "Call your sponsor" has two boxes and one progress, so it shows 1/2 with no excess.
        assertEquals("1/2", boxes(sponsor, R.id.dailyItemLayout));
        assertEquals(View.GONE, sponsor.findViewById(R.id.excessLayout).getVisibility());
        View gym = row(list, "Go to the gym");
        // "Go to the gym" is weekly. Its boxes sit in weeklyItemLayout and the daily layout is
        // hidden.
        assertEquals("1/3", boxes(gym, R.id.weeklyItemLayout));
        assertEquals(View.GONE, gym.findViewById(R.id.dailyItemLayout).getVisibility());
        assertEquals("0/1", boxes(row(list, "Journal"), R.id.dailyItemLayout));

        // Day 21 means the program started twenty days ago, counting that start day as Day 1.
        assertEquals("Day 21", ((TextView) main.findViewById(R.id.solviTraDays)).getText().toString());
        assertEquals(new SimpleDateFormat("EEEE MMM dd, yyyy").format(new Date()), ((TextView) main.findViewById(R.id.currentDate)).getText().toString());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The background depends on the hour. Before 6 or from 19 on is evening, 6 to 11 is
        // morning, and 12 to 18 is afternoon. For example, 5 gives evening, 11 gives morning and
        // 12 gives afternoon.
        int background = hour < 6 || hour >= 19 ? R.drawable.background_evening : hour < 12 ? R.drawable.background_morning : R.drawable.background_afternoon;
        assertEquals(background, shadowOf(main.findViewById(R.id.activitiesConstraintLayout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void dayArrowsStayInTheProgramWindowOtherDaysHideTheMoodsAndTheDateLeadsBackToToday() {
        // One Journal progress dated yesterday is visible only after moving back a day.
        progress("Journal", 1, 1);
        ListView list = openList();
        Activity main = host.top();
        TextView day = main.findViewById(R.id.solviTraDays);
        View moods = main.findViewById(R.id.moodParentLayout);

        main.findViewById(R.id.previousDateButton).performClick();
        host.step();
        assertEquals("Day 20", day.getText().toString());
        // The mood panel shows only for today.
        assertEquals(View.GONE, moods.getVisibility());
        assertEquals("1/1", boxes(row(list, "Journal"), R.id.dailyItemLayout));
        // Progress cannot be added on a past day.
        assertFalse(row(list, "Journal").findViewById(R.id.addButton).isEnabled());
        // Twenty-five more steps back from Day 20 would pass the start, but the label stops at Day
        // 1. A hundred steps forward likewise stop at Day 90.
        for (int i = 0; i < 25; i++) main.findViewById(R.id.previousDateButton).performClick();
        assertEquals("Day 1", day.getText().toString());
        for (int i = 0; i < 100; i++) main.findViewById(R.id.nextDateButton).performClick();
        assertEquals("Day 90", day.getText().toString());

        // Tapping the date jumps straight back to today, not one day at a time.
        main.findViewById(R.id.currentDate).performClick();
        host.step();
        assertEquals("Day 21", day.getText().toString());
        assertEquals(View.VISIBLE, moods.getVisibility());
        assertEquals("0/1", boxes(row(list, "Journal"), R.id.dailyItemLayout));
        assertTrue(row(list, "Journal").findViewById(R.id.addButton).isEnabled());
    }

    @Test
    public void theFirstRunShowsTheSpinnerUntilTheSyncAnswersAndLaterRunsTheEmptyView() {
        // Emptying the templates and activities under the data lock leaves the first sync with
        // nothing to return.
        synchronized (backend.data) {
            backend.data.templates.clear();
            backend.data.activities.clear();
        }
        signIn();
        Activity main = host.top();
        ListView list = main.findViewById(R.id.activityListView);
        View spinner = main.findViewById(R.id.progress);
        // Before the sync fires, the list stays invisible behind the spinner.
        host.advance(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        host.fire(ActivitiesService.class);
        host.await("the first answer", () -> spinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Leaving and re-entering the tab builds a new fragment view, so the old list and spinner
        // references no longer apply.
        main.findViewById(R.id.tab_support).performClick();
        main.findViewById(R.id.tab_activities).performClick();
        host.step();
        View again = main.getFragmentManager().findFragmentById(R.id.selectedTabFrame).getView();
        assertEquals(View.VISIBLE, again.findViewById(R.id.empty_view).getVisibility());
        // Once one answer has come back, a revisit shows the empty view and no spinner.
        assertEquals(View.GONE, again.findViewById(R.id.progress).getVisibility());
    }
}
