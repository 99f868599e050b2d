/*
 * Exercises the activities sync end to end: each test signs in through the base class, changes the
 * backend's data, fires ActivitiesService through the host's alarm and waits on a condition,
 * because the service answers asynchronously. The checks cover what the first sync keeps and
 * removes locally, the later syncs that fetch only what changed, a sync while another tab shows,
 * and the 403 sign-out, both at once and deferred while the app is paused. The last test moves the
 * default time zone to check that activities still fall on the device's day.
 */
package com.solvitra.soberlivingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.solvitra.soberlivingsync.activities.ActivityModel;
import com.solvitra.soberlivingsync.activities.ActivityProgress;
import com.solvitra.soberlivingsync.activities.ActivitiesService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import stub.backend.Data;

public class ActivitiesSyncTest extends AppTestBase {

    @Test
    public void theAlarmSyncsContactsAndActivitiesThenOnlyWhatChangedAndRefreshesTheList() {
        MainActivity main = signIn();
        ListView list = main.findViewById(R.id.activityListView);
        // Nothing has synced yet, so the list is still hidden.
        assertEquals(View.INVISIBLE, list.getVisibility());
        backend.data.contacts.removeIf(c -> c.id == 3);
        backend.data.contacts.get(0).phone = "602-555-0000";
        progress(3, 500, Instant.now());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Activity 42 and its progress 43 exist only locally; the sync is expected to drop both.
        db().addActivity(new ActivityModel(42, "Gone", 0, 1, 7, today, null));
        db().addProgress(new ActivityProgress(43, 42, 7, today, today));

        host.fire(ActivitiesService.class);
        host.await("the list", () -> list.getAdapter().getCount() > 0);

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((ActivityModel) list.getAdapter().getItem(i)).getTitle());
        assertEquals(Arrays.asList("Attend a meeting", "Call your sponsor", "Go to the gym", "Journal", "Volunteer"), titles);
        // Sorted so the check ignores row order; "2 null" is the contact without a phone, and
        // contact 3 is gone.
        assertEquals(Arrays.asList("1 602-555-0000", "2 null"), db().getSupportNetwork().stream().map(c -> c.getId() + " " + c.getPhone()).sorted().collect(Collectors.toList()));
        // Equal counts show the local-only activity 42 was removed.
        assertEquals(backend.data.activitiesOf(backend.data.user(7)).size(), db().getActivities().size());
        assertEquals(Arrays.asList(500), progressIds());

        // The sync above set the last load time, so the test expects only the activity changed
        // after it, 502's, to be fetched again, and 501's, changed an hour earlier, to be skipped.
        progress(1, 501, Instant.now().minusSeconds(3600));
        progress(2, 502, Instant.now().plusSeconds(3600));
        host.fire(ActivitiesService.class);
        host.await("the changed activity", () -> progressIds().contains(502));
        assertFalse(progressIds().contains(501));
    }

    @Test
    public void theSyncRunsWhileAnotherTabIsShown() {
        signIn().findViewById(R.id.tab_support).performClick();
        // Lets the tab switch finish before the sync runs.
        host.step();
        backend.data.contacts.removeIf(c -> c.id == 3);
        host.fire(ActivitiesService.class);
        // Removing contact 3 leaves two of the seed's three contacts.
        host.await("the dropped contact", () -> db().getSupportNetwork().size() == 2);
    }

    @Test
    public void a403EndsTheSessionAndSignInSaysWhy() {
        signIn();
        // An inactive user makes the backend answer with 403.
        backend.data.user(7).active = false;
        host.fire(ActivitiesService.class);
        host.await("the sign-in screen", () -> host.top() instanceof LoginActivity);

        assertTrue(host.top().getIntent().getBooleanExtra("showDialog", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The session ends by removing the saved token.
        assertFalse(preferences().contains("auth_token"));
    }

    @Test
    public void whilePausedTheLogoutWaitsForTheNextResume() {
        signIn();
        backend.data.user(7).active = false;
        // While the app is in the background, the sync only records the logout in preferences and
        // the main screen stays on top.
        host.background(true);
        host.fire(ActivitiesService.class);
        host.await("the deferred logout", () -> preferences().getBoolean("logoutOnResume", false));
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(preferences().getBoolean("showDialog", false));

        // Resuming carries out the deferred logout: sign-in opens with the dialog extra and the
        // flag is removed.
        host.background(false);
        assertTrue(host.top() instanceof LoginActivity);
        assertTrue(host.top().getIntent().getBooleanExtra("showDialog", false));
        assertFalse(preferences().contains("logoutOnResume"));
    }

    @Test
    public void activitiesKeepTheServersDaysInTheDevicesZone() {
        TimeZone zone = TimeZone.getDefault();
        // The old zone is restored in finally so later tests keep the default.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+10:00"));
        try {
            backend.stop();
            // Builds a new backend, host and reset static state after the zone change, so all of
            // them see GMT+10.
            startBackend();
            ListView list = signIn().findViewById(R.id.activityListView);
            host.fire(ActivitiesService.class);
            // Five is today's activity count, as in the first test.
            host.await("today's activities", () -> list.getAdapter().getCount() == 5);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Adds progress id for user 7 to today's activity of the given template on the server and
     * stamps it with the changed time, which the change-only sync compares.
     */
    private void progress(int template, int id, Instant changed) {
        Data.Progress p = new Data.Progress();
        p.id = id;
        p.userId = 7;
        p.createdAt = Instant.now();
        for (Data.Activity a : backend.data.activities) {
            if (a.template.id == template && a.day.equals(LocalDate.now())) {
                p.activityId = a.id;
                a.progresses.add(p);
                a.changed = changed;
            }
        }
    }

    /**
     * Reads user 7's progress ids from the local database each time it is called, so awaits see
     * the latest rows.
     */
    private List<Integer> progressIds() {
        List<Integer> ids = new ArrayList<>();
        for (ActivityProgress p : db().getProgresses(7)) ids.add(p.getId());
        return ids;
    }
}
