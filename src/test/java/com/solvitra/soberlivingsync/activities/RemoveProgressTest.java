/*
 * Removes progress by swiping an activity row and pressing its delete panel. The newest progress
 * goes locally and on the server, and a "Progress Removed" toast follows. If the server no longer
 * has the progress, the answer is "Progress not found" and the local row is still gone. With no
 * network or an unreachable server, the progress id goes into AppHelper's offline deletion queue,
 * mapped to its activity, until a sync sends it.
 */
package com.solvitra.soberlivingsync.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stub.backend.Data;

public class RemoveProgressTest extends ActivityListTestBase {

    /**
     * Swipes the row, then looks it up again to find the delete panel, which must be visible
     * before it is clicked.
     */
    private void delete(ListView list, String title) {
        swipe(row(list, title));
        View delete = row(list, title).findViewById(R.id.bottom_wrapper);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
    }

    @Test
    public void swipeThenDeleteRemovesTheNewestProgressLocallyAndOnTheServer() {
        // The stub hands out 1000 and then 1001, so the row starts at 2/2.
        Data.Activity sponsor = progress("Call your sponsor", 0, 2);
        ListView list = openList();
        assertEquals("2/2", boxes(row(list, "Call your sponsor"), R.id.dailyItemLayout));

        delete(list, "Call your sponsor");
        // The newest progress, 1001, is removed locally at once, leaving 1000.
        assertEquals(Collections.singletonList(1000), db().getProgresses(7, sponsor.id));
        host.await("the answer", () -> "Progress Removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, sponsor.progresses.size());
        assertEquals(1000, sponsor.progresses.get(0).id);
        // The row redraws with one of its two boxes still filled.
        assertEquals("1/2", boxes(row(list, "Call your sponsor"), R.id.dailyItemLayout));
    }

    @Test
    public void aProgressGoneFromTheServerIsNotFoundAndARowWithoutProgressDoesNotOpen() {
        Data.Activity journal = progress("Journal", 0, 1);
        ListView list = openList();
        // The server's copy is removed behind the app's back, so the delete finds nothing there.
        synchronized (backend.data) {
            journal.progresses.clear();
        }
        delete(list, "Journal");
        host.await("the answer", () -> "Progress not found".equals(ShadowToast.getTextOfLatestToast()));
        // The local progress is gone even though the server reported not found.
        assertTrue(db().getProgresses(7, journal.id).isEmpty());

        // A row with no progress does not reveal its delete panel; it stays INVISIBLE.
        swipe(row(list, "Attend a meeting"));
        assertEquals(View.INVISIBLE, row(list, "Attend a meeting").findViewById(R.id.bottom_wrapper).getVisibility());
    }

    @Test
    public void offlineTheDeletionIsQueuedAndSentOnceTheSyncReachesTheServer() {
        Data.Activity volunteer = progress("Volunteer", 0, 1);
        ListView list = openList();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        delete(list, "Volunteer");
        // Offline, the toast appears at once. The deletion is queued as 1000, and the map keeps
        // 1000's activity id for the later send.
        assertEquals("Progress Removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(1000), AppHelper.getOfflineProgressDel());
        assertEquals(volunteer.id, (int) AppHelper.getOfflineProgressMap().get(1000));
        assertTrue(db().getProgresses(7, volunteer.id).isEmpty());
        // The server still holds the progress until the queue is sent.
        assertEquals(1, volunteer.progresses.size());

        host.fire(ActivitiesService.class);
        host.await("the queued deletion", () -> volunteer.progresses.isEmpty());
        assertTrue(AppHelper.getOfflineProgressDel().isEmpty());
    }

    @Test
    public void aDeletionThatFailsIsQueuedAndStaysQueuedUntilTheSyncCanSendIt() {
        Data.Activity volunteer = progress("Volunteer", 0, 1);
        ListView list = openListOutOfReach();
        delete(list, "Volunteer");
        // A failed delete is queued, just as an offline one is.
        host.await("the queued deletion", () -> AppHelper.getOfflineProgressDel().equals(Collections.singletonList(1000)));
        assertEquals(volunteer.id, (int) AppHelper.getOfflineProgressMap().get(1000));

        app.startService(new Intent(app, DeleteProgressService.class));
        // The service run happens while the server is still unreachable. The test waits until "DEL
        // FAIL" has been logged twice, and the queue keeps 1000.
        host.await("the failed resend", () -> ShadowLog.getLogsForTag("DEL FAIL").size() == 2);
        assertEquals(Collections.singletonList(1000), AppHelper.getOfflineProgressDel());

        reachable();
        host.fire(ActivitiesService.class);
        host.await("the queued deletion", () -> volunteer.progresses.isEmpty());
    }
}
