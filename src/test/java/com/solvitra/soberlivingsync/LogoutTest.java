/*
 * Drives the Logout entry on the main screen through its confirmation dialog. Confirming removes
 * the server token and shows "Logged Out". It then clears every preference except the four
 * greeting keys, empties the activity, progress, location and support tables, and drops the sync's
 * alarm. Cancelling keeps the session. A failing logout call still wipes the local session and
 * shows an error toast instead.
 */
package com.solvitra.soberlivingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.solvitra.soberlivingsync.activities.ActivitiesService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LogoutTest extends AppTestBase {

    @Test
    public void loggingOutAsksCallsTheServerAndWipesAllButTheGreetings() {
        MainActivity main = signIn();
        // Firing the sync fills the activities first, so the wipe has rows to remove.
        host.fire(ActivitiesService.class);
        ListView list = main.findViewById(R.id.activityListView);
        host.await("the activities", () -> list.getAdapter().getCount() > 0);
        Map<String, String> greetings = new HashMap<>();
        // Each greeting key gets a value of the key plus "!". The later map comparison then checks
        // both the keys and the values that survive.
        for (String key : new String[] {"birthdaySeen", "birthdaySent", "soberDateSeen", "soberDateSent"}) greetings.put(key, key + "!");
        SharedPreferences.Editor editor = preferences().edit();
        greetings.forEach(editor::putString);
        editor.commit();

        clickLogout(main, AlertDialog.BUTTON_POSITIVE);
        host.await("the sign-in screen", () -> host.top() instanceof LoginActivity);

        assertTrue(backend.data.tokens.isEmpty());
        assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
        // Comparing against the whole preference map also shows that auth_token and every other
        // saved key were removed.
        assertEquals(greetings, preferences().getAll());
        assertTrue(db().getActivities().isEmpty());
        assertTrue(db().getProgresses(7).isEmpty());
        assertEquals(0, db().getNumberOfLocations());
        assertTrue(db().getSupportNetwork().isEmpty());
        // No alarm is left registered for ActivitiesService after logout.
        assertNull(host.alarm(ActivitiesService.class));
    }

    @Test
    public void cancelKeepsTheSessionAndAfterARestartAServerErrorStillWipesIt() {
        MainActivity main = signIn();
        clickLogout(main, AlertDialog.BUTTON_NEGATIVE);
        host.step();
        assertSame(main, host.top());
        // The server still holds the one token issued at sign-in.
        assertEquals(1, backend.data.tokens.size());

        // Dropping the in-memory user stands for a restart. Clearing the server's tokens makes the
        // logout call fail, and the session must still be wiped locally.
        AppHelper.setCurrentUser(null);
        backend.data.tokens.clear();
        clickLogout(main, AlertDialog.BUTTON_POSITIVE);
        host.await("the sign-in screen", () -> host.top() instanceof LoginActivity);
        assertEquals("Logout Error Occurred", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences().contains("auth_token"));
        assertTrue(db().getSupportNetwork().isEmpty());
    }

    /**
     * Clicks the one view whose text is "Logout", checks the confirmation message of the newest
     * dialog, then presses the given button (BUTTON_POSITIVE or BUTTON_NEGATIVE). Asserting
     * exactly one match means the click cannot land on a different view with the same text.
     */
    private void clickLogout(MainActivity main, int button) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "Logout", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to Logout?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }
}
