package com.solvitra.soberlivingsync;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.solvitra.soberlivingsync.activities.ActivitiesFragment;
import com.solvitra.soberlivingsync.journey.LocationsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import stub.backend.BackendServer;
import stub.host.Host;

/**
 * Runs the app on the host against a fresh stand-in backend for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer backend;
    protected Host host;
    protected Application app;

    @Before
    public void startBackend() {
        backend = BackendServer.start("seed.json");
        System.setProperty("backend.url", backend.url());
        // The app's static state outlives a test in the same sandbox, as it would a screen.
        AppHelper.setCurrentUser(null);
        AppHelper.LAST_ACTIVITIES_LOAD = "";
        AppHelper.setLastLocation(null);
        AppHelper.setSelectedEmoji(null);
        AppHelper.setEmojis(new ArrayList<>());
        AppHelper.setMarkers(null);
        AppHelper.setReceiver(null);
        AppHelper.getOfflineProgressAdd().clear();
        AppHelper.getOfflineProgressDel().clear();
        AppHelper.getOfflineProgressMap().clear();
        MainActivity.appWasPaused = false;
        LocationsFragment.markerIndex = -1;
        ActivitiesFragment.notToday = false;
        host = new Host();
        app = host.app;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Starts the launcher as a user does, signs in as the seed's user on the sign-in screen that
     * the sync's 401 opens and waits for the first fetch to end.
     */
    protected MainActivity signIn() {
        host.launch();
        host.advance(Duration.ofSeconds(6));
        host.await("the sign-in screen", () -> host.top() instanceof LoginActivity);
        type((LoginActivity) host.top(), "sam@example.com", "sober123");
        int contacts;
        synchronized (backend.data) {
            contacts = backend.data.contacts.size();
        }
        host.await("the first fetch", () -> db().getSupportNetwork().size() == contacts);
        return (MainActivity) host.top();
    }

    protected static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Whether a dialog shows when the app is left and resumed. */
    protected boolean resumeShows() {
        int shown = ShadowDialog.getShownDialogs().size();
        host.background(true);
        host.background(false);
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    protected SharedPreferences preferences() {
        return app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    protected DatabaseHandler db() {
        return new DatabaseHandler(app);
    }
}
