/*
 * Records the user's position in the background: onHandleIntent runs on the IntentService worker
 * thread one intent at a time, which lets postLocation block on execute. Each run holds
 * MainActivity's wake and Wi-Fi locks around trackLocation, which takes the last known fix, sets
 * up the database handler, client and credentials, retries today's offline fixes, then posts the
 * new one. The fields are set in trackLocation before postLocation reads them, so postLocation
 * must not run first. Every answered post also replaces AppHelper's last location.
 */
package com.solvitra.soberlivingsync.journey;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.soberlivingsync.ApiEndpoints;
import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.DatabaseHandler;
import com.solvitra.soberlivingsync.MainActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Run by its alarm: takes the current fix, posts it, stores the place that comes back and makes
 * it the last location. A fix whose post fails is kept offline and posted on a later run. From API
 * 23 the alarm fires once, so each run arms the next.
 */
public class LocationService extends IntentService {

    /**
     * Minute precision in local time; Locale.US keeps the digits ASCII, and LocationModel dates
     * use the same pattern, so stored dates parse back with it.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US);
    private DatabaseHandler dbHandler;
    private ApiEndpoints apiService;
    private String authToken;
    private int clientId;

    public LocationService() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Armed before the work so the next run is scheduled even when trackLocation throws;
            // setAndAllowWhileIdle fires during Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AppHelper.LOCATION_POLLING_INTERVAL, AppHelper.getLocationPintent());
        }
        // The locks are MainActivity's and are skipped when it has not set them; the wake lock's
        // 60-second timeout bounds it even if the run hangs.
        if (MainActivity.wakeLock != null) MainActivity.wakeLock.acquire(60000);
        if (MainActivity.wifiLock != null) MainActivity.wifiLock.acquire();
        try {
            trackLocation();
        } finally {
            // The timed wake lock may already have expired, and releasing an unheld lock throws,
            // so isHeld is checked first.
            if (MainActivity.wakeLock != null && MainActivity.wakeLock.isHeld()) MainActivity.wakeLock.release();
            if (MainActivity.wifiLock != null && MainActivity.wifiLock.isHeld()) MainActivity.wifiLock.release();
        }
    }

    private void trackLocation() {
        Location fix = getFix();
        // Without a fix the run ends here, so the offline queue is not retried either.
        if (fix == null) {
            Log.d("Location", "No fix");
            return;
        }
        dbHandler = new DatabaseHandler(getApplicationContext());
        apiService = new Retrofit.Builder()
                .baseUrl(AppHelper.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiEndpoints.class);
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // The user in memory wins; otherwise the values LoginActivity saved, or "" and 0 when
        // nothing was saved.
        authToken = AppHelper.getCurrentUser() == null ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token();
        clientId = AppHelper.getCurrentUser() == null ? preferences.getInt("client_id", 0) : AppHelper.getCurrentUser().getId();

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Only rows for this client and today's day are read back.
        List<LocationModel> offline = dbHandler.getOfflineLocations(clientId, today);
        // Offline rows carry no server id (0), so they are removed together once all are posted.
        boolean allSent = true;
        for (LocationModel m : offline) {
            // &= does not short-circuit, so every queued fix is tried even after a failure, and
            // one failure leaves all rows in the table.
            allSent &= postLocation(m);
        }
        if (!offline.isEmpty() && allSent) {
            dbHandler.deleteOfflineLocation(0);
        }

        // A random localId and server id 0 mark it as not yet answered; name and address stay
        // placeholders unless the post succeeds.
        LocationModel current = new LocationModel(new Random().nextInt(), 0, clientId, "Unknown",
                fix.getLatitude(), fix.getLongitude(), "", format.format(new Date()));
        // On failure this fix joins the offline rows retried on the next run.
        if (!postLocation(current)) {
            dbHandler.addOfflineLocation(current);
        }
    }

    /** The last fix of GPS, else of the network provider. */
    private Location getFix() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Both are cached last-known fixes, so no new fix is requested and either may be null.
            Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return fix != null ? fix : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Posts the fix and stores the place the server answers with; false when that failed. */
    private boolean postLocation(LocationModel fix) {
        try {
            // Parses the local minute form and writes ISO 8601 in UTC, so a fix at 9:05 in GMT+10
            // is sent as 23:05 Z of the day before.
            String date = ISO8601Utils.format(format.parse(fix.getDate()));
            Response<LocationModel> response = apiService.postLocation(authToken, fix.getLatitude(), fix.getLongitude(), date).execute();
            LocationModel place = response.body();
            // Retrofit gives no body for a non-2xx answer, so a rejected token counts as a failure
            // and the fix is kept offline.
            if (place == null) {
                Log.d("Post Location", "" + response.code());
                return false;
            }
            // Takes the server's id, name, address and types but the fix's own date, so a fix
            // posted late keeps the minute it was taken.
            LocationModel location = new LocationModel(new Random().nextInt(), place.getId(), clientId, place.getName(),
                    place.getLatitude(), place.getLongitude(), place.getAddress(), fix.getDate(), place.getTypes());
            dbHandler.addLocation(location);
            AppHelper.setLastLocation(location);
            return true;
        } catch (IOException | ParseException e) {
            Log.d("Post Location", "Failed " + e.getMessage());
            return false;
        }
    }
}
