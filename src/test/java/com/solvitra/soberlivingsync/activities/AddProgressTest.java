/*
 * Adds progress with the + button of an activity row. The progress is stored locally under a
 * temporary id at once, posted to the server, and replaced by the server's copy with id 1000. When
 * there is no network, or the post fails, the progress goes into AppHelper's offline add queue
 * until a sync reaches the server. A 401 answer wipes the session and opens sign-in, and signing
 * in again loads the activities as before.
 */
package com.solvitra.soberlivingsync.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.LoginActivity;
import com.solvitra.soberlivingsync.MainActivity;
import com.solvitra.soberlivingsync.R;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import stub.backend.Data;

public class AddProgressTest extends ActivityListTestBase {

    @Test
    public void plusStoresTheProgressAtOncePostsItAndSwapsInTheServersCopy() {
        ListView list = openList();
        Data.Activity meeting = activity("Attend a meeting", 0);

        // The click stores the progress in the database right away, before any answer comes back.
        row(list, "Attend a meeting").findViewById(R.id.addButton).performClick();
        List<Integer> local = db().getProgresses(7, meeting.id);
        assertEquals(1, local.size());
        // The local id is temporary, not the 1000 the server gives its first progress.
        assertNotEquals(1000, (int) local.get(0));
        // One step lets the row redraw with its box filled.
        host.step();
        assertEquals("1/1", boxes(row(list, "Attend a meeting"), R.id.dailyItemLayout));

        // The temporary id is replaced by the server's id 1000, and the server now holds exactly
        // one progress.
        host.await("the server's copy", () -> db().getProgresses(7, meeting.id).equals(Collections.singletonList(1000)));
        assertEquals(1, meeting.progresses.size());
        assertEquals(1000, meeting.progresses.get(0).id);
        assertEquals("Progress Added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTheProgressIsQueuedAndSentOnceTheSyncReachesTheServer() {
        ListView list = openList();
        Data.Activity sponsor = activity("Call your sponsor", 0);
        // With no active network, the app treats itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Emptying LAST_ACTIVITIES_LOAD lets a later check show that a sync pull has been answered
        // since.
        AppHelper.LAST_ACTIVITIES_LOAD = "";

        row(list, "Call your sponsor").findViewById(R.id.addButton).performClick();
        assertEquals("Progress Added", ShadowToast.getTextOfLatestToast());
        // The queued entry carries the same temporary id that was stored locally.
        assertEquals(1, AppHelper.getOfflineProgressAdd().size());
        assertEquals(db().getProgresses(7, sponsor.id), Collections.singletonList(AppHelper.getOfflineProgressAdd().get(0).getId()));
        // Nothing has reached the server yet.
        assertTrue(sponsor.progresses.isEmpty());

        // The server's list is read under the same lock the stub holds while changing it.
        host.await("the post", () -> {
            synchronized (backend.data) {
                return !sponsor.progresses.isEmpty();
            }
        });
        // The sync's full pull was answered first, so it could not store the server's copy before the id swap.
        assertFalse(AppHelper.LAST_ACTIVITIES_LOAD.isEmpty());
        // The queued post ends with the local row swapped for the server's 1000, and the queue
        // emptied.
        host.await("the queued post", () -> db().getProgresses(7, sponsor.id).equals(Collections.singletonList(1000)));
        assertEquals(1, sponsor.progresses.size());
        assertTrue(AppHelper.getOfflineProgressAdd().isEmpty());
    }

    @Test
    public void aPostThatFailsIsQueuedAndStaysQueuedUntilTheSyncCanSendIt() {
        // The tab is reopened while the server is unreachable, so the + post fails.
        ListView list = openListOutOfReach();
        Data.Activity journal = activity("Journal", 0);
        row(list, "Journal").findViewById(R.id.addButton).performClick();
        // A failed post is queued just like an offline one.
        host.await("the queued progress", () -> AppHelper.getOfflineProgressAdd().size() == 1);

        // Starting AddProgressService directly while the server is still unreachable logs "Failed
        // Add" under the "Progress" tag and keeps the one queued entry.
        app.startService(new Intent(app, AddProgressService.class));
        host.await("the failed resend", () -> ShadowLog.getLogsForTag("Progress").stream().anyMatch(l -> l.msg.equals("Failed Add")));
        assertEquals(1, AppHelper.getOfflineProgressAdd().size());

        // Once the server is reachable again, firing the sync sends the queued progress.
        reachable();
        host.fire(ActivitiesService.class);
        host.await("the queued post", () -> db().getProgresses(7, journal.id).equals(Collections.singletonList(1000)));
        assertEquals(1, journal.progresses.size());
    }

    @Test
    public void anUnauthorizedAnswerWipesTheSessionAndOpensSignInAfterWhichTheActivitiesLoadAgain() {
        ListView list = openList();
        // With no valid tokens left, the server answers the + post with unauthorized.
        synchronized (backend.data) {
            backend.data.tokens.clear();
        }
        row(list, "Journal").findViewById(R.id.addButton).performClick();

        host.await("sign-in", () -> host.top() instanceof LoginActivity);
        // The wipe empties the activities, the saved token and the support contacts.
        host.await("the wipe", () -> db().getActivities().isEmpty());
        assertFalse(preferences().contains("auth_token"));
        assertTrue(db().getSupportNetwork().isEmpty());

        // The sync that + started gets a 401 too: it opens sign-in as well, or leaves that for the next resume.
        host.await("the sync's 401", () -> preferences().getBoolean("logoutOnResume", false)
                || ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.STOPPED).stream().anyMatch(a -> a instanceof LoginActivity));
        // Signing in again with good credentials reaches the main screen, and a sync fills all
        // five activities once more.
        type((LoginActivity) host.top(), "sam@example.com", "sober123");
        host.await("the main screen", () -> host.top() instanceof MainActivity);
        host.fire(ActivitiesService.class);
        ListView again = host.top().findViewById(R.id.activityListView);
        host.await("the activities", () -> again.getAdapter().getCount() == 5);
    }
}
