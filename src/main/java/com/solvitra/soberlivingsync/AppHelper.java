/*
 * Keeps the app's process-wide state in static fields that screens and services read and write:
 * the signed-in user, the chosen date and emoji, the last location, loaded activities, map
 * markers, the result receiver, the alarm intents and the queues of progress changes made offline.
 * The state lasts only as long as the process, so the program-day helpers fall back to the
 * "preferences" store that LoginActivity fills when no user is in memory. The date helpers work on
 * whole local days, dropping the time of day before they count.
 */
package com.solvitra.soberlivingsync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.solvitra.soberlivingsync.activities.ActivityModel;
import com.solvitra.soberlivingsync.activities.ActivityProgress;
import com.solvitra.soberlivingsync.journey.LocationModel;
import com.solvitra.soberlivingsync.receivers.MyResultReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's shared state and date helpers.
 */
public class AppHelper {

    /** ISO 8601 time of the last activities answer; empty until the first one. */
    public static String LAST_ACTIVITIES_LOAD = "";
    /**
     * Milliseconds, so 2.5 minutes; LocationService adds it to the current time to arm its next
     * alarm.
     */
    public static final int LOCATION_POLLING_INTERVAL = 150000;

    /**
     * Null until sign-in and again after the process restarts; the helpers below then read the
     * same values from preferences.
     */
    private static User currentUser;
    private static Date currentDate;
    private static View selectedEmoji;
    private static List<View> emojis = new ArrayList<>();
    private static LocationModel lastLocation;
    private static List<ActivityModel> activities;
    private static List<Marker> markers;
    private static MyResultReceiver receiver;
    private static PendingIntent activityPintent;
    private static PendingIntent locationPintent;
    /**
     * These three collections are final and are never replaced, so callers change the returned
     * instances in place.
     */
    private static final List<ActivityProgress> offlineProgressAdd = new ArrayList<>();
    private static final List<Integer> offlineProgressDel = new ArrayList<>();
    private static final Map<Integer, Integer> offlineProgressMap = new HashMap<>();

    /** The backend's base URL: the "backend.url" setting, else the production host. */
    public static String getBaseUrl() {
        // Uses the default only when the backend.url system property is unset; the tests set it to
        // reach their own server.
        return System.getProperty("backend.url", "https://backend.example/");
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    public static Date getCurrentDate() {
        return currentDate;
    }

    public static void setCurrentDate(Date date) {
        currentDate = date;
    }

    public static View getSelectedEmoji() {
        return selectedEmoji;
    }

    public static void setSelectedEmoji(View emoji) {
        selectedEmoji = emoji;
    }

    public static List<View> getEmojis() {
        return emojis;
    }

    public static void setEmojis(List<View> views) {
        emojis = views;
    }

    public static LocationModel getLastLocation() {
        return lastLocation;
    }

    public static void setLastLocation(LocationModel location) {
        lastLocation = location;
    }

    public static List<ActivityModel> getActivities() {
        return activities;
    }

    public static void setActivities(List<ActivityModel> list) {
        activities = list;
    }

    public static List<Marker> getMarkers() {
        return markers;
    }

    public static void setMarkers(List<Marker> list) {
        markers = list;
    }

    public static MyResultReceiver getReceiver() {
        return receiver;
    }

    public static void setReceiver(MyResultReceiver resultReceiver) {
        receiver = resultReceiver;
    }

    public static void setActivityPintent(PendingIntent pintent) {
        activityPintent = pintent;
    }

    public static PendingIntent getLocationPintent() {
        return locationPintent;
    }

    public static void setLocationPintent(PendingIntent pintent) {
        locationPintent = pintent;
    }

    public static List<ActivityProgress> getOfflineProgressAdd() {
        return offlineProgressAdd;
    }

    public static List<Integer> getOfflineProgressDel() {
        return offlineProgressDel;
    }

    /** Progress id to activity id, for the queued deletions. */
    public static Map<Integer, Integer> getOfflineProgressMap() {
        return offlineProgressMap;
    }

    /** This week's Monday as "yyyy-MM-dd". */
    public static String getMonday() {
        Calendar cal = Calendar.getInstance();
        // With Monday as first day, setting DAY_OF_WEEK stays within the Monday-started week, so
        // on a Sunday this moves back six days instead of forward one.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /** This week's Sunday as "yyyy-MM-dd". */
    public static String getEndOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // Same week rule, so on a Monday this moves forward six days to the coming Sunday.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /**
     * The program day of the date, counted from program_start as day 1: "Day N" with the label,
     * the bare number without.
     */
    public static String getProgramDay(Date date, boolean withLabel, Context context) {
        // Falls back to the value LoginActivity saved; an empty value fails to parse, daysSince
        // gives 0, and the result is day 1.
        String start = currentUser == null ? preferences(context).getString("program_start", "") : currentUser.getProgram_start();
        // Adding 1 makes the start day itself Day 1; a date three days after program_start gives
        // "Day 4".
        long day = daysSince(start, date) + 1;
        return withLabel ? "Day " + day : String.valueOf(day);
    }

    /** Whole days from sober_date to the date. */
    public static String getSoberDate(Date date, Context context) {
        // Unlike the program day nothing is added, so the sober date itself gives "0".
        String soberDate = currentUser == null ? preferences(context).getString("sober_date", "") : currentUser.getSober_date();
        return String.valueOf(daysSince(soberDate, date));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** Calendar days from the day part of a server date to the date; 0 when it does not parse. */
    private static long daysSince(String serverDate, Date date) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Keeps the part before 'T', so a server value with a time parses as its day; null
            // becomes "", which throws and so gives 0.
            Date start = day.parse(serverDate == null ? "" : serverDate.split("T")[0]);
            // Formatting then parsing drops the time of day, so both ends sit at local midnight.
            Date end = day.parse(day.format(date));
            // Dividing by the milliseconds in a day and rounding absorbs 23- or 25-hour days at
            // daylight-saving changes: a week spanning one is 167 hours, 6.96 days, rounded to 7.
            return Math.round((end.getTime() - start.getTime()) / 86400000.0);
        } catch (ParseException e) {
            return 0;
        }
    }
}
