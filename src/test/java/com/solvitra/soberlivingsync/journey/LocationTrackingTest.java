/*
 * Robolectric journey tests of location tracking. Each fired LocationService alarm must store a
 * fix, post it to the backend and arm the next alarm, and a failed post is queued until the
 * backend accepts the token again. Turning location off leads through a dialog to the system
 * settings, and the result schedules polling only once a provider is on. A denied permission
 * schedules nothing. The tests drive the app through host (position, alarms, background, waiting)
 * and check both the app's state and the backend's data.
 */
package com.solvitra.soberlivingsync.journey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.AppTestBase;
import com.solvitra.soberlivingsync.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class LocationTrackingTest extends AppTestBase {

    @Test
    public void eachAlarmPostsTheFixStoresThePlaceAndArmsTheNextKeepingFailedPostsForLater() {
        // AddFix in the backend picks the nearest seeded place, and these coordinates are expected
        // to resolve to the church asserted below.
        host.locate(33.4512, -112.0760);
        signIn();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Counted before the alarm fires, so the later checks hold whatever rows sign-in or the
        // seed already stored for user 7 today.
        int before = db().getLocations(7, today).size();
        host.fire(LocationService.class);
        // The count must grow by exactly one, for one fix per alarm.
        host.await("the place", () -> db().getLocations(7, today).size() == before + 1);
        LocationModel last = AppHelper.getLastLocation();
        assertEquals("Grace Community Church", last.getName());
        // The stored row must carry the id the backend answered with, since it is matched against
        // the visit by both id and place name.
        assertTrue(backend.data.visits.stream().anyMatch(v -> v.id == last.getId() && v.place.name.equals(last.getName())));
        // The next alarm must be at least 140000 ms (2 min 20 s) ahead of now.
        assertTrue(host.alarm(LocationService.class).triggerAtTime > System.currentTimeMillis() + 140_000);

        String token = AppHelper.getCurrentUser().getAuth_token();
        // Clearing every backend token makes the next post fail with 401 in authorize, while the
        // app keeps its token. The saved token is put back later.
        synchronized (backend.data) { backend.data.tokens.clear(); }
        host.locate(33.4425, -112.0650);
        host.fire(LocationService.class);
        // The failed fix goes to the offline list rather than the locations list.
        host.await("the offline fix", () -> db().getOfflineLocations(7, today).size() == 1);
        // The last location stays the very same object after a failed post.
        assertSame(last, AppHelper.getLastLocation());

        // Restores the same token for user 7, so the app's stored credentials work again without
        // signing in.
        synchronized (backend.data) { backend.data.tokens.put(token, 7); }
        host.fire(LocationService.class);
        // Adding 3 to before counts the first fix, the queued offline fix and this alarm's new
        // fix.
        host.await("both posts", () -> db().getLocations(7, today).size() == before + 3);
        assertTrue(db().getOfflineLocations(7, today).isEmpty());
        // The queued fix and the new one were both taken at the second spot, whose nearest seeded
        // place is the gym.
        assertEquals("Fitness Works Gym", AppHelper.getLastLocation().getName());
    }

    @Test
    public void theLocationOffDialogLeadsToSettingsWhoseResultSchedulesTheServiceOnceLocationIsOn() {
        MainActivity main = signIn();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are turned off, so no provider reports location on.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The dialog is expected after a trip to the background and back, followed by two seconds.
        host.background(true);
        host.background(false);
        host.advance(Duration.ofSeconds(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location not enabled", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // The last entry of host.outside is taken as the intent the click just sent.
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // RESULT_CANCELED is delivered both times and only the provider state changes, so the
        // outcome depends on whether location is on. Here it is off and the interval stays 0.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(0, host.alarm(LocationService.class).interval);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // With GPS on, the same result yields a repeating alarm at the polling interval.
        assertEquals(AppHelper.LOCATION_POLLING_INTERVAL, host.alarm(LocationService.class).interval);
    }

    @Test
    public void theStartAsksForTheLocationPermissionAndADenialSchedulesNothingEvenAfterAResume() {
        // Every permission request in this test is denied.
        host.allowPermissions = false;
        PermissionsRequest request = shadowOf(signIn()).getLastRequestedPermission();
        // Request code 1000 asks for fine location only.
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // No LocationService alarm exists after the denial.
        assertNull(host.alarm(LocationService.class));
        host.background(true);
        host.background(false);
        // Resuming again must not schedule it either.
        assertNull(host.alarm(LocationService.class));
    }
}
