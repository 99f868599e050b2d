/*
 * Launches the app with no session. The action bar shows only its custom title view, and the
 * bottom bar holds three tabs with activities first and selected. After six seconds the app moves
 * to sign-in without the dialog saying the server signed the account out.
 */
package com.solvitra.soberlivingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvitra.soberlivingsync.activities.ActivitiesFragment;

import org.junit.Test;

import java.time.Duration;

public class StartTest extends AppTestBase {

    @Test
    public void theLauncherShowsTheBarsAndTheActivitiesTabAndWithoutASessionTheSyncOpensSignIn() {
        MainActivity main = (MainActivity) host.launch();

        ActionBar bar = main.getSupportActionBar();
        // The mask keeps three display flags. Only DISPLAY_SHOW_CUSTOM may be set, so the default
        // title and home views are hidden.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.getDisplayOptions() & (ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME));
        assertEquals(main.getString(R.string.app_name), ((TextView) bar.getCustomView()).getText().toString());
        assertTrue(bar.getCustomView().isShown());
        ViewGroup tabs = main.findViewById(R.id.bottomBar);
        assertEquals(3, tabs.getChildCount());
        assertEquals(R.id.tab_activities, tabs.getChildAt(0).getId());
        assertEquals(R.id.tab_locations, tabs.getChildAt(1).getId());
        assertEquals(R.id.tab_support, tabs.getChildAt(2).getId());
        assertTrue(tabs.getChildAt(0).isSelected());
        // The activities fragment fills the tab frame from the start, without any tab click.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.selectedTabFrame) instanceof ActivitiesFragment);
        assertNotNull(main.findViewById(R.id.activityListView));

        // Six seconds with no stored user is enough for the sync to give up and send the app to
        // sign-in.
        host.advance(Duration.ofSeconds(6));
        host.await("the sign-in screen", () -> host.top() instanceof LoginActivity);
        // The extra is absent or false, so this sign-in is not reported as a server sign-out.
        assertFalse(host.top().getIntent().getBooleanExtra("showDialog", false));
    }
}
