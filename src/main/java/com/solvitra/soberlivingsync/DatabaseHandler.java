/*
 * Keeps the app's activities, their progress entries, moods, visited locations and support
 * contacts in one local SQLite database managed through SQLiteOpenHelper. Locations are held in
 * three tables: a main one plus offline and failed tables that share a smaller layout. Nearly
 * every method opens the database itself, runs one insert, update, delete or query, maps cursor
 * rows to model objects by column position, and closes again before returning. Date-time strings
 * from the models are split on whitespace into separate date and time columns when written, and
 * joined with a single space when read. getActivities(int, String) calls getProgresses once per
 * activity row while its own cursor is still open, so the nested call must leave the shared
 * connection open.
 */
package com.solvitra.soberlivingsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solvitra.soberlivingsync.activities.ActivityModel;
import com.solvitra.soberlivingsync.activities.ActivityProgress;
import com.solvitra.soberlivingsync.journey.LocationModel;
import com.solvitra.soberlivingsync.support.SupportContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Callers never open or close anything themselves; they pass plain ids and date strings. Every
 * reader maps rows with cursor.getString(index), so these indexes depend on the column order fixed
 * in onCreate.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	
	// Database Version
    private static final int DATABASE_VERSION = 1;
 
    /**
     * File name handed to SQLiteOpenHelper; changing it would make the helper create a new, empty
     * database instead of reopening the existing one.
     */
    private static final String DATABASE_NAME = "activitymanager";
 
    // Table names
    private static final String TABLE_ACTIVITY = "activities";
    /**
     * Progress rows point to their activity only through the activity-id column, with no foreign
     * key, so deleteActivity removes them with a separate delete.
     */
    private static final String TABLE_ACTIVITY_PROGRESSES = "activityProgresses";
    /**
     * The main locations table is the only one that stores a place's name, address and types.
     */
    private static final String TABLE_LOCATIONS = "locations";
    /**
     * The offline and failed tables share one seven-column layout (local id, id, client id,
     * latitude, longitude, date, time), which getOfflineLocations and getFailedLocations read by
     * the same positions.
     */
    private static final String TABLE_OFFLINE_LOCATIONS = "offlineLocations";
    private static final String TABLE_FAILED_LOCATIONS = "failedLocations";
    private static final String TABLE_SUPPORT_NETWORK = "supportNetwork";
    /**
     * Each mood row links to a location through moodLocationId, and removeMood filters on that
     * column.
     */
    private static final String TABLE_MOOD = "moods";
    
    /**
     * activityId is the primary key, so addActivity with an id that already exists replaces that
     * row instead of adding a second one.
     */
    private static final String KEY_ACTIVITY_ID = "activityId";
    private static final String KEY_ACTIVITY_TITLE = "activityTitle";
    private static final String KEY_ACTIVITY_WEEKLY_REQ = "activityWeeklyReq";
    private static final String KEY_ACTIVITY_DAILY_REQ = "activityDailyReq";
    private static final String KEY_ACTIVITY_CLIENT_ID = "activityClientId";
    private static final String KEY_ACTIVITY_DATE = "activityDate";
    
    private static final String KEY_ACTIVITY_PROGRESSES_ID = "activityProgressesId";
    private static final String KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID = "activityProgressesActivityId";
    private static final String KEY_ACTIVITY_PROGRESSES_CLIENT_ID = "activityProgressesClientId";
    /**
     * Holds the progress's client-created timestamp; no query filters on this column.
     */
    private static final String KEY_ACTIVITY_PROGRESSES_DATE = "activityProgressesDate";
    /**
     * Filled from getDbDate; every date filter on progresses, both daily and weekly, compares this
     * column as text.
     */
    private static final String KEY_PROGRESS_DATE = "progressDate";
    
    /**
     * A second id kept apart from the local primary key; addLocation sets it first and
     * updateLocation can overwrite it later, and getLocation and getLocationIds match on it.
     */
    private static final String KEY_LOCATION_ID = "locationId";
    private static final String KEY_LOCATION_CLIENT_ID = "locationClientId";
    private static final String KEY_LOCATION_NAME = "locationName";
    private static final String KEY_LOCATION_LATITUDE = "locationLatitude";
    private static final String KEY_LOCATION_LONGITUDE = "locationLongitude";
    private static final String KEY_LOCATION_ADDRESS = "locationAddress";
    private static final String KEY_LOCATION_DATE = "locationDate";
    private static final String KEY_LOCATION_TIME = "locationTime";
    private static final String KEY_LOCATION_TYPES = "locationTypes";
    /**
     * Primary key of the locations table; when it collides, addLocation replaces it with a random
     * int and tries again.
     */
    private static final String KEY_LOCAL_ID = "locationLocalId";
    
    /**
     * deleteOfflineLocation matches on this id rather than on the local primary key below.
     */
    private static final String KEY_OFFLINE_LOCATION_ID = "offlineLocationId";
    private static final String KEY_OFFLINE_LOCATION_CLIENT_ID = "offlineLocationClientId";
    private static final String KEY_OFFLINE_LOCATION_LATITUDE = "offlineLocationLatitude";
    private static final String KEY_OFFLINE_LOCATION_LONGITUDE = "offlineLocationLongitude";
    private static final String KEY_OFFLINE_LOCATION_DATE = "offlineLocationDate";
    private static final String KEY_OFFLINE_LOCATION_TIME = "offlineLocationTime";
    /**
     * Primary key of the offline table; addOfflineLocation retries with a random value when the
     * insert fails.
     */
    private static final String KEY_OFFLINE_LOCAL_ID = "offlineLocationLocalId";
    
    /**
     * deleteFailedLocation matches on this id rather than on the local primary key.
     */
    private static final String KEY_FAILED_LOCATION_ID = "failedLocationId";
    private static final String KEY_FAILED_LOCATION_CLIENT_ID = "failedLocationClientId";
    private static final String KEY_FAILED_LOCATION_LATITUDE = "failedLocationLatitude";
    private static final String KEY_FAILED_LOCATION_LONGITUDE = "failedLocationLongitude";
    private static final String KEY_FAILED_LOCATION_DATE = "failedLocationDate";
    private static final String KEY_FAILED_LOCATION_TIME = "failedLocationTime";
    /**
     * Primary key of the failed table; addFailedLocation does not retry when this key collides.
     */
    private static final String KEY_FAILED_LOCAL_ID = "failedLocationLocalId";
    
    private static final String KEY_SUPPORT_CONTACT_ID = "supportContactId";
    private static final String KEY_SUPPORT_CONTACT_FIRST_NAME = "supportContactFirstName";
    private static final String KEY_SUPPORT_CONTACT_LAST_NAME = "supportContactLastName";
    private static final String KEY_SUPPORT_CONTACT_PHONE = "supportContactPhone";
    private static final String KEY_SUPPORT_CONTACT_EMAIL = "supportContactEmail";
    private static final String KEY_SUPPORT_CONTACT_CATEGORY = "supportContactCategory";
    /**
     * Stored as an integer and read back with parseInt; no query here sorts by it.
     */
    private static final String KEY_SUPPORT_CONTACT_ORDER = "supportContactOrder";
    
    /**
     * Primary key of moods; addMood uses a plain insert, so a duplicate id is rejected rather than
     * replaced.
     */
    private static final String KEY_MOOD_ID = "moodId";
    private static final String KEY_MOOD_TYPE = "moodType";
    private static final String KEY_MOOD_DATE = "moodDate";
    private static final String KEY_MOOD_TIME = "moodTime";
    private static final String KEY_MOOD_LOCATION_ID = "moodLocationId";
	
	/**
	 * Passing null selects the default cursor factory. The helper does not touch the file until
	 * the first getWritableDatabase or getReadableDatabase call, which runs onCreate or onUpgrade
	 * as needed.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet, and builds all seven tables in one
	 * pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		 // The column order here is what every reader's positional getString(n) relies on, so
		 // adding or reordering columns means updating those indexes. Because the id is declared
		 // INTEGER PRIMARY KEY, it aliases the rowid, and a null id gets a value assigned
		 // automatically.
		 String CREATE_ACTIVITY_TABLE = "CREATE TABLE " + TABLE_ACTIVITY + "("
	                + KEY_ACTIVITY_ID + " INTEGER PRIMARY KEY," + KEY_ACTIVITY_TITLE + " TEXT,"
	                + KEY_ACTIVITY_WEEKLY_REQ + " INTEGER," + KEY_ACTIVITY_DAILY_REQ + " INTEGER,"
	                + KEY_ACTIVITY_CLIENT_ID + " INTEGER," + KEY_ACTIVITY_DATE + " TEXT" + ")";
	        db.execSQL(CREATE_ACTIVITY_TABLE);
	        
	        // Column order: progress id, activity id, client id, client-created date, progress
	        // date. The ActivityProgress constructors in the readers take them in this order.
	        String CREATE_ACTIVITY_PROGRESSES_TABLE = "CREATE TABLE " + TABLE_ACTIVITY_PROGRESSES + "("
		                + KEY_ACTIVITY_PROGRESSES_ID + " INTEGER PRIMARY KEY," + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " INTEGER,"
		                + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " INTEGER," + KEY_ACTIVITY_PROGRESSES_DATE + " TEXT," 
		                + KEY_PROGRESS_DATE + " TEXT" + ")";
		        db.execSQL(CREATE_ACTIVITY_PROGRESSES_TABLE);
	      
	        // The local id comes first, so in the readers index 0 is the local key and index 1 the
	        // separate location id, followed by client id, name, latitude, longitude, address,
	        // date, time and types at index 9.
	        String CREATE_LOCATION_TABLE = "CREATE TABLE " + TABLE_LOCATIONS + "("
	                + KEY_LOCAL_ID + " INTEGER PRIMARY KEY," + KEY_LOCATION_ID + " INTEGER,"
	                + KEY_LOCATION_CLIENT_ID + " INTEGER," + KEY_LOCATION_NAME + " TEXT,"
	                + KEY_LOCATION_LATITUDE + " REAL," + KEY_LOCATION_LONGITUDE + " REAL,"
	                + KEY_LOCATION_ADDRESS + " TEXT," + KEY_LOCATION_DATE + " TEXT,"
	                + KEY_LOCATION_TIME + " TEXT," + KEY_LOCATION_TYPES + " TEXT" + ")";
	        db.execSQL(CREATE_LOCATION_TABLE);
	        
	        // Columns are id, type, location id, date, time; getMoods reads indexes 0 to 4 in this
	        // order.
	        String CREATE_MOOD_TABLE = "CREATE TABLE " + TABLE_MOOD + "("
	                + KEY_MOOD_ID + " INTEGER PRIMARY KEY," + KEY_MOOD_TYPE + " INTEGER,"
	                + KEY_MOOD_LOCATION_ID + " INTEGER," + KEY_MOOD_DATE + " TEXT,"
	                + KEY_MOOD_TIME + " TEXT" + ")";
	        db.execSQL(CREATE_MOOD_TABLE);
	        
	        // The offline and failed tables drop name, address and types, which moves latitude to
	        // index 3 and the date and time to indexes 5 and 6.
	        String CREATE_OFFLINE_LOCATION_TABLE = "CREATE TABLE " + TABLE_OFFLINE_LOCATIONS + "("
	                + KEY_OFFLINE_LOCAL_ID + " INTEGER PRIMARY KEY," + KEY_OFFLINE_LOCATION_ID + " INTEGER,"
	                + KEY_OFFLINE_LOCATION_CLIENT_ID + " INTEGER," + KEY_OFFLINE_LOCATION_LATITUDE + " REAL,"
	                + KEY_OFFLINE_LOCATION_LONGITUDE + " REAL," + KEY_OFFLINE_LOCATION_DATE + " TEXT,"
	                + KEY_OFFLINE_LOCATION_TIME + " TEXT" + ")";
	        db.execSQL(CREATE_OFFLINE_LOCATION_TABLE);
	        
	        String CREATE_FAILED_LOCATION_TABLE = "CREATE TABLE " + TABLE_FAILED_LOCATIONS + "("
	                + KEY_FAILED_LOCAL_ID + " INTEGER PRIMARY KEY," + KEY_FAILED_LOCATION_ID + " INTEGER,"
	                + KEY_FAILED_LOCATION_CLIENT_ID + " INTEGER," + KEY_FAILED_LOCATION_LATITUDE + " REAL,"
	                + KEY_FAILED_LOCATION_LONGITUDE + " REAL," + KEY_FAILED_LOCATION_DATE + " TEXT,"
	                + KEY_FAILED_LOCATION_TIME + " TEXT" + ")";
	        db.execSQL(CREATE_FAILED_LOCATION_TABLE);
	        
	        // The contact order is the last column, index 6, which getSupportNetwork parses as an
	        // int.
	        String CREATE_SUPPORT_NETWORK_TABLE = "CREATE TABLE " + TABLE_SUPPORT_NETWORK + "("
	                + KEY_SUPPORT_CONTACT_ID + " INTEGER PRIMARY KEY," + KEY_SUPPORT_CONTACT_FIRST_NAME + " TEXT,"
	                + KEY_SUPPORT_CONTACT_LAST_NAME + " TEXT," + KEY_SUPPORT_CONTACT_PHONE + " TEXT,"
	                + KEY_SUPPORT_CONTACT_EMAIL + " TEXT," + KEY_SUPPORT_CONTACT_CATEGORY + " TEXT,"
	                + KEY_SUPPORT_CONTACT_ORDER + " INTEGER" + ")";
	        db.execSQL(CREATE_SUPPORT_NETWORK_TABLE);
	}

	/**
	 * Ignores oldVersion and newVersion. It drops all seven tables and then rebuilds them empty
	 * through onCreate, so any version bump wipes stored activities, locations, moods and
	 * contacts.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY_PROGRESSES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOOD);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_LOCATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAILED_LOCATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUPPORT_NETWORK);
		onCreate(db);
	}
	
	/**
	 * Writes all six columns. With CONFLICT_REPLACE, an existing row with the same activityId is
	 * deleted and the new one inserted, so adding the same activity again overwrites its title,
	 * requirements and date.
	 */
	public void addActivity(ActivityModel activity) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_ID, activity.getId());
        values.put(KEY_ACTIVITY_TITLE, activity.getTitle());
        values.put(KEY_ACTIVITY_WEEKLY_REQ, activity.getWeekly_req());
        values.put(KEY_ACTIVITY_DAILY_REQ, activity.getDaily_req());
        values.put(KEY_ACTIVITY_CLIENT_ID, activity.getClient_id());
        values.put(KEY_ACTIVITY_DATE, activity.getDate());
 
        // Inserting Row
        db.insertWithOnConflict(TABLE_ACTIVITY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }
	
	/**
	 * Returns only the client's activities stored for exactly this date string whose daily
	 * requirement is above 0, each loaded with its progress entries for the same client and date.
	 * clientId is an int, so concatenating it puts only digits into the SQL, while the date is
	 * bound as a parameter.
	 */
	public ArrayList<ActivityModel> getActivities(int clientId, String date) {
        ArrayList<ActivityModel> activityList = new ArrayList<ActivityModel>();
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY + " WHERE " + KEY_ACTIVITY_CLIENT_ID +
        		" = " + clientId + " AND " + KEY_ACTIVITY_DATE + " = ? AND " + KEY_ACTIVITY_DAILY_REQ + " > 0";
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null date into the text "null", so the bind argument itself is
        // never null; the query then matches only rows stored with that text.
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(date)});
 
        if (cursor.moveToFirst()) {
            do {
	            // Columns 0 to 5 are parsed by position, and a NULL in an integer column makes
	            // parseInt throw NumberFormatException. The nested getProgresses call gets the
	            // same open helper database and does not close it, so this cursor keeps working
	            // across the loop.
	            ActivityModel activity = new ActivityModel(Integer.parseInt(cursor.getString(0)), 
	            		cursor.getString(1),
	                    Integer.parseInt(cursor.getString(2)),
	                    Integer.parseInt(cursor.getString(3)),
	                    Integer.parseInt(cursor.getString(4)),
	                    cursor.getString(5), 
	                    getProgresses(clientId, Integer.parseInt(cursor.getString(0)), date));
	            activityList.add(activity);
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        return activityList;
    }
	
	/**
	 * The date bounds are compared as text and are inclusive, together with a weekly requirement
	 * above 0. Text order matches calendar order only when dates are zero-padded with the year
	 * first. Progress lists are not loaded and are passed as null.
	 */
	public ArrayList<ActivityModel> getWeeklyActivities(int clientId, String firstDay, String lastDay) {
        ArrayList<ActivityModel> activityList = new ArrayList<ActivityModel>();
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY + " WHERE " + KEY_ACTIVITY_CLIENT_ID + " = " + clientId +
        		" AND " + KEY_ACTIVITY_DATE + " >= ? AND " + KEY_ACTIVITY_DATE + " <= ? AND "
        		+ KEY_ACTIVITY_WEEKLY_REQ + " > 0";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(firstDay), String.valueOf(lastDay)});
 
        if (cursor.moveToFirst()) {
            do {
	            ActivityModel activity = new ActivityModel(Integer.parseInt(cursor.getString(0)),
	            		cursor.getString(1), 
	                    Integer.parseInt(cursor.getString(2)),
	                    Integer.parseInt(cursor.getString(3)),
	                    Integer.parseInt(cursor.getString(4)),
	                    cursor.getString(5), 
	                    null);
	            activityList.add(activity);
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        return activityList;
    }
	
	/**
	 * Returns every activity row for every client and date, without progress lists; the list is
	 * empty when the table is empty.
	 */
	public ArrayList<ActivityModel> getActivities() {
        ArrayList<ActivityModel> activityList = new ArrayList<ActivityModel>();
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
	            ActivityModel activity = new ActivityModel(Integer.parseInt(cursor.getString(0)), 
	            		cursor.getString(1),
	                    Integer.parseInt(cursor.getString(2)),
	                    Integer.parseInt(cursor.getString(3)),
	                    Integer.parseInt(cursor.getString(4)),
	                    cursor.getString(5),
	                    null);
	            activityList.add(activity);
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        return activityList;
    }
	
	/**
	 * Deletes the activity row first and closes that connection, then calls deleteProgress(id),
	 * which opens its own connection and removes every progress whose activity-id column equals
	 * this id.
	 */
	public void deleteActivity(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ACTIVITY, KEY_ACTIVITY_ID + " = ?",
                new String[] {Integer.toString(id)});
        db.close();
        
        deleteProgress(id);
	}
	
	/**
	 * Removes all progress entries of one activity across every client and date.
	 */
	public void deleteProgress(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ACTIVITY_PROGRESSES, KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = ?",
                new String[] {Integer.toString(id)});
        db.close();
	}
	
	/**
	 * Both conditions must match, so a progress id that belongs to a different activity is left
	 * untouched.
	 */
	public void deleteProgress(int actId, int progId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ACTIVITY_PROGRESSES, KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = ? AND "
				+ KEY_ACTIVITY_PROGRESSES_ID + " = ?",
                new String[] {Integer.toString(actId), progId + ""});
        db.close();
	}
	
	/**
	 * Collects the client's activity ids as parsed integers, in the order the table returns them
	 * (there is no ORDER BY); the list is empty when none match.
	 */
	public ArrayList<Integer> getActivityIds(int clientId, String date) {
        ArrayList<Integer> activityList = new ArrayList<Integer>();
        String selectQuery = "SELECT " + KEY_ACTIVITY_ID + " FROM " + TABLE_ACTIVITY + 
        		" WHERE " + KEY_ACTIVITY_CLIENT_ID + " = " + clientId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
	            activityList.add(Integer.parseInt(cursor.getString(0)));
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        return activityList;
	}
	
	/**
	 * Drops the activity, progress, location, mood and support tables. The offline and failed
	 * location tables stay, and nothing is recreated here.
	 */
	public void dropTables() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY_PROGRESSES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOOD);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUPPORT_NETWORK);
		db.close();
	}
	
	/**
	 * The where clause "1" is true for every row, so both tables are emptied while their schema
	 * stays. The number of rows removed from each is logged under the tags "A RM" and "P RM".
	 */
	public void deleteActivities() {
		SQLiteDatabase db = this.getWritableDatabase();
		int aCount = db.delete(TABLE_ACTIVITY, "1", null);
        int pCount = db.delete(TABLE_ACTIVITY_PROGRESSES, "1", null);
        Log.d("A RM", aCount + "");
        Log.d("P RM", pCount + "");
        db.close();
	}
	
	/**
	 * Empties all seven tables but keeps their schema, and returns the total number of rows
	 * removed. Example: 3 activities, 5 progresses and nothing else stored gives 3 + 5 = 8.
	 */
	public int deleteTables() {
		SQLiteDatabase db = this.getWritableDatabase();
		int a = db.delete(TABLE_ACTIVITY, "1", null);
        int ap = db.delete(TABLE_ACTIVITY_PROGRESSES, "1", null);
        int l = db.delete(TABLE_LOCATIONS, "1", null);
        int ol = db.delete(TABLE_OFFLINE_LOCATIONS, "1", null);
        int fa = db.delete(TABLE_FAILED_LOCATIONS, "1", null);
        int sn = db.delete(TABLE_SUPPORT_NETWORK, "1", null);
        int m = db.delete(TABLE_MOOD, "1", null);
        db.close();
        
        return a + ap + l + ol + sn + m + fa;
	}
	
	/**
	 * Empties only the main locations table and returns how many rows it held.
	 */
	public int deleteAllLocations() {
		SQLiteDatabase db = this.getWritableDatabase();
        int l = db.delete(TABLE_LOCATIONS, "1", null);
        db.close();
        
        return l;
	}
	
	/**
	 * Matches the date column exactly, for every client. The time lives in its own column and
	 * plays no part in the match.
	 */
	public void deleteLocations(String date) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_LOCATIONS, KEY_LOCATION_DATE + " = ?",
                new String[] {date});
        db.close();
	}
	
	/**
     * Adds or replaces an activity progress entry in the SQLite database
     * @param activityProgress progress entry to be added
     */
    public void addProgress(ActivityProgress activityProgress) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_PROGRESSES_ID, activityProgress.getId());
        values.put(KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID, activityProgress.getActivity_id());
        values.put(KEY_ACTIVITY_PROGRESSES_CLIENT_ID, activityProgress.getClient_id());
        values.put(KEY_ACTIVITY_PROGRESSES_DATE, activityProgress.getClient_created_at());
        // client_created_at goes to the progress date column and getDbDate goes to progressDate;
        // only progressDate is used by the date queries below.
        values.put(KEY_PROGRESS_DATE, activityProgress.getDbDate());
 
        // Inserting Row
        db.insertWithOnConflict(TABLE_ACTIVITY_PROGRESSES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }
    
    /**
     * Finds the row whose id equals progId and overwrites all five columns, including the id
     * itself. Example: progId 7 with getId() 42 renumbers row 7 to 42. If no row has progId,
     * nothing changes.
     */
    public void updateProgress(ActivityProgress activityProgress, int progId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_PROGRESSES_ID, activityProgress.getId());
        values.put(KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID, activityProgress.getActivity_id());
        values.put(KEY_ACTIVITY_PROGRESSES_CLIENT_ID, activityProgress.getClient_id());
        values.put(KEY_ACTIVITY_PROGRESSES_DATE, activityProgress.getClient_created_at());
        values.put(KEY_PROGRESS_DATE, activityProgress.getDbDate());
 
        // Updating Row
        db.update (TABLE_ACTIVITY_PROGRESSES, values, KEY_ACTIVITY_PROGRESSES_ID + "=" + progId, null);
        db.close(); // Closing database connection
    }
 
    /**
     * Counts the progress entries of a client for one activity on a date
     * @return number of progress entries
     */
    public int getProgressCount(int clientId, int actId, String date) {
    	// Counts by stepping through every matching row. The count stays 0 when moveToFirst finds
    	// no row.
    	int count = 0;
        String countQuery = "SELECT  * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE " + KEY_ACTIVITY_PROGRESSES_CLIENT_ID +
        		" = " + clientId + " AND " + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = " + actId +
        		" AND " + KEY_PROGRESS_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] {String.valueOf(date)});
        
        if (cursor.moveToFirst()) {
            do {
	            count++;
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        
        return count;
    }
    
    /**
     * Same count as the daily variant, over an inclusive text range on progressDate. Example:
     * three matching rows whose progressDate lies between firstDay and lastDay give 3.
     */
    public int getProgressCount(int clientId, int actId, String firstDay, String lastDay) {
    	int count = 0;
        String countQuery = "SELECT  * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE " + KEY_ACTIVITY_PROGRESSES_CLIENT_ID +
        		" = " + clientId + " AND " + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = " + actId +
        		" AND " + KEY_PROGRESS_DATE + " >= ? AND " + KEY_PROGRESS_DATE + " <= ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] {String.valueOf(firstDay), String.valueOf(lastDay)});
        
        if (cursor.moveToFirst()) {
            do {
	            count++;
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        
        return count;
    }
	
    /**
     * The progress entries of a client for one activity on a date
     * @return list of activity progress entries
     */
	public ArrayList<ActivityProgress> getProgresses(int clientId, int actId, String date) {
        ArrayList<ActivityProgress> activityProgressList = new ArrayList<ActivityProgress>();
        String selectQuery = "SELECT  * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE " + KEY_ACTIVITY_PROGRESSES_CLIENT_ID +
        		" = " + clientId + " AND " + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = " + actId +
        		" AND " + KEY_PROGRESS_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(date)});
        // The try/finally closes the cursor even when parseInt throws. The database is left open,
        // so a calling getActivities loop keeps its own cursor on the same connection.
        try {
	        if (cursor.moveToFirst()) {
	            do {
	            	ActivityProgress activityProgress = new ActivityProgress (Integer.parseInt(cursor.getString(0)),  
	                        Integer.parseInt(cursor.getString(1)),
	                        Integer.parseInt(cursor.getString(2)),
	                        cursor.getString(3),
	                        cursor.getString(4));
	            	activityProgressList.add(activityProgress);
	            } while (cursor.moveToNext());
           }
        } finally {
        	if(cursor != null) {
	        	cursor.close();
	        }
        }
        return activityProgressList;
    }
	
	/**
	 * Returns only the progress ids for one client and activity, across all dates.
	 */
	public ArrayList<Integer> getProgresses(int clientId, int actId) {
        ArrayList<Integer> activityProgressList = new ArrayList<Integer>();
        String selectQuery = "SELECT " + KEY_ACTIVITY_PROGRESSES_ID + " FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE "
        		+ KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " = " + clientId + " AND " + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID
        		+ " = " + actId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
	        if (cursor.moveToFirst()) {
	            do {
	            	activityProgressList.add(Integer.parseInt(cursor.getString(0)));
	            	
	            } while (cursor.moveToNext());
           }
        } finally {
        	if(cursor != null) {
	        	cursor.close();
	        }
        }
        return activityProgressList;
    }
	
	/**
	 * Returns every progress entry of the client on this date, for all activities, mapped by the
	 * same column positions as above.
	 */
	public ArrayList<ActivityProgress> getProgresses(int clientId, String date) {
        ArrayList<ActivityProgress> activityProgressList = new ArrayList<ActivityProgress>();
        String selectQuery = "SELECT  * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE " + KEY_ACTIVITY_PROGRESSES_CLIENT_ID +
        		" = " + clientId + " AND " + KEY_PROGRESS_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(date)});
 
        if (cursor.moveToFirst()) {
            do {
            	ActivityProgress activityProgress = new ActivityProgress (Integer.parseInt(cursor.getString(0)),  
                        Integer.parseInt(cursor.getString(1)),
                        Integer.parseInt(cursor.getString(2)),
                        cursor.getString(3),
                        cursor.getString(4));
            	activityProgressList.add(activityProgress);

            } while (cursor.moveToNext());
           
           
        }
        cursor.close();
        return activityProgressList;
    }
	
	/**
	 * Returns all progress entries of the client, whatever their activity and date.
	 */
	public ArrayList<ActivityProgress> getProgresses(int clientId) {
        ArrayList<ActivityProgress> activityProgressList = new ArrayList<ActivityProgress>();
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE " + KEY_ACTIVITY_PROGRESSES_CLIENT_ID +
        		" = " + clientId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	ActivityProgress activityProgress = new ActivityProgress (Integer.parseInt(cursor.getString(0)),  
                        Integer.parseInt(cursor.getString(1)),
                        Integer.parseInt(cursor.getString(2)),
                        cursor.getString(3),
                        cursor.getString(4));
            	activityProgressList.add(activityProgress);

            } while (cursor.moveToNext());
           
           
        }
        cursor.close();
        return activityProgressList;
    }
	
	/**
     * Adds a mood entry to the SQLite database
     * @param mood mood entry to be added
     */
    public void addMood(Mood mood) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MOOD_ID, mood.getId());
        values.put(KEY_MOOD_TYPE, mood.getType());
        values.put(KEY_MOOD_LOCATION_ID, mood.getLocationId());
        // getDate is split on runs of whitespace: "day time" gives the date "day" and the time
        // "time". A value without whitespace has no index 1, so the next line throws
        // ArrayIndexOutOfBoundsException before any insert, and any third token is dropped.
        values.put(KEY_MOOD_DATE, mood.getDate().split("\\s+")[0]);
        values.put(KEY_MOOD_TIME, mood.getDate().split("\\s+")[1]);
 
        // Inserting Row
        db.insert(TABLE_MOOD, null, values);
        db.close(); // Closing database connection
    }
    
	/**
	 * The id argument is matched against the mood's location id, not its own primary key, so every
	 * mood logged for that location on that date is removed.
	 */
	public void removeMood(int id, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = KEY_MOOD_LOCATION_ID + " = ? AND " + KEY_MOOD_DATE + " =?"; 
        String [] whereArgs = {Integer.toString(id), date};
        db.delete(TABLE_MOOD, whereClause, whereArgs);
        db.close();
	}
	
	/**
     * The moods recorded on a date
     * @return list of moods
     */
	public ArrayList<Mood> getMoods(String date) {
		ArrayList<Mood> moodList = new ArrayList<Mood>();
        String selectQuery = "SELECT  * FROM " + TABLE_MOOD + " WHERE " + KEY_MOOD_DATE +
        		" = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(date)});
 
        if (cursor.moveToFirst()) {
            do {
            	// Joins the date and time with a single space, reversing the split done in
            	// addMood.
            	Mood mood = new Mood(Integer.parseInt(cursor.getString(0)),  
	                        Integer.parseInt(cursor.getString(1)),
	                        Integer.parseInt(cursor.getString(2)),
	                        cursor.getString(3) + " " + cursor.getString(4));
            	moodList.add(mood);
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        return moodList;
	}
	
	/*
     * Adds a locationModel entry to the SQLite database
     *
     */
    public void addLocation(LocationModel locationModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOCAL_ID, locationModel.getLocalId());
        values.put(KEY_LOCATION_ID, locationModel.getId());
        values.put(KEY_LOCATION_CLIENT_ID, locationModel.getClient_id());
        values.put(KEY_LOCATION_NAME, locationModel.getName());
        values.put(KEY_LOCATION_LATITUDE, locationModel.getLatitude());
        values.put(KEY_LOCATION_LONGITUDE, locationModel.getLongitude());
        values.put(KEY_LOCATION_ADDRESS, locationModel.getAddress());
        // The same whitespace split as addMood, into a date and a time column; the date must
        // contain both parts or the time lookup throws.
        values.put(KEY_LOCATION_DATE, locationModel.getDate().split("\\s+")[0]);
        values.put(KEY_LOCATION_TIME, locationModel.getDate().split("\\s+")[1]);
        // The readers split this column on commas to rebuild the types array.
        values.put(KEY_LOCATION_TYPES, locationModel.getTypeString());
 
        // Inserting Row
        try {
	        // insertOrThrow raises SQLiteConstraintException when the local id is already taken,
	        // which sends control to the retry below.
	        db.insertOrThrow(TABLE_LOCATIONS, null, values);
	        db.close(); // Closing database connection
	        Log.d("Succeed", "Save Loc");
        } catch(SQLiteConstraintException e) {
        	Log.d("Retry", "Save Loc");
        	Random r = new Random();
        	// nextInt can return any int, negative included. The model is changed in place, so
        	// after the recursive call the caller's object carries whichever local id was finally
        	// stored, and retries continue until one is free.
        	locationModel.setLocalId(r.nextInt());
        	addLocation(locationModel);
        }
    }
    
    /**
     * Writes id into the locationId column of the row whose local primary key equals loId; no
     * other column changes, and a missing loId changes nothing.
     */
    public void updateLocation(int id, int loId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOCATION_ID, id);
 
        // Updating Row
        db.update (TABLE_LOCATIONS, values, KEY_LOCAL_ID + "= ?", new String[]{String.valueOf(loId)});
        db.close(); // Closing database connection
    }
    
    /**
     * Matches on the local primary key, so at most one row is removed.
     */
    public void deleteLocation(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_LOCATIONS, KEY_LOCAL_ID + " = ?",
                new String[] {Integer.toString(id)});
        db.close();
	}
    
    /**
     * Returns locationId values, not local keys, for the client on that date. Integer.valueOf
     * throws NumberFormatException if the column is NULL.
     */
    public List<Integer> getLocationIds(int clientId, String date) {
    	ArrayList<Integer> locationArray = new ArrayList<Integer>();
        String selectQuery = "SELECT " + KEY_LOCATION_ID +  " FROM " + TABLE_LOCATIONS +
        		" WHERE " + KEY_LOCATION_CLIENT_ID + " = " + clientId + " AND " + KEY_LOCATION_DATE +
        		" = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(date)});
 
        if (cursor.moveToFirst()) {
            do {
            	locationArray.add(Integer.valueOf(cursor.getString(0)));
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        
        return locationArray;
    }
 
    /*
     * Getting a locationModel
     * 
     */
    public LocationModel getLocation(int clientId, int locationId) {
        // Stays null and is returned unchanged when no row matches.
        LocationModel locationEntry = null;
        // Matches on locationId rather than the local key, and reads only the first row if several
        // share it.
        String selectQuery = "SELECT  * FROM " + TABLE_LOCATIONS + " WHERE " + KEY_LOCATION_CLIENT_ID + 
        		" = " + clientId + " AND " + KEY_LOCATION_ID + " = " + locationId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
	        // Columns 7 and 8 are joined back into one date-time string with a space, and column 9
	        // is split on commas into the types array.
	        locationEntry = new LocationModel (Integer.parseInt(cursor.getString(0)),
	                Integer.parseInt(cursor.getString(1)),
	                Integer.parseInt(cursor.getString(2)),
	                cursor.getString(3),
	                Double.parseDouble(cursor.getString(4)),
	                Double.parseDouble(cursor.getString(5)), 
	                cursor.getString(6),
	                cursor.getString(7) + " " + cursor.getString(8),
	                cursor.getString(9).split(","));
        }
        cursor.close();
        db.close();
 
        // return the location, or null if none was found
        return locationEntry;
    }
    
    /**
     * Getting the locations of a client on a date
     * 
     * @return list of locations
     */
    public ArrayList<LocationModel> getLocations(int clientId, String date) {
    	ArrayList<LocationModel> locationList = new ArrayList<LocationModel>();
        String selectQuery = "SELECT * FROM " + TABLE_LOCATIONS + " WHERE " + KEY_LOCATION_CLIENT_ID + 
        		" = " + clientId + " AND " + KEY_LOCATION_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(date)});
 
        if (cursor.moveToFirst()) {
            do {
            	// The same positional mapping as getLocation, applied to every row of the client
            	// on the date.
            	LocationModel locationModel = new LocationModel (Integer.parseInt(cursor.getString(0)),
		                Integer.parseInt(cursor.getString(1)),
		                Integer.parseInt(cursor.getString(2)),
		                cursor.getString(3),
		                Double.parseDouble(cursor.getString(4)),
		                Double.parseDouble(cursor.getString(5)), 
		                cursor.getString(6),
		                cursor.getString(7) + " " + cursor.getString(8),
		                cursor.getString(9).split(","));
            	locationList.add(locationModel);
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        
        return locationList;
    }
    
    /** Getting the total number of locations
     * 
     * @return number of rows in the locations table
     */
    public long getNumberOfLocations() {
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	// Counts every row in the main locations table, for all clients and dates.
    	long entries = DatabaseUtils.queryNumEntries(db, TABLE_LOCATIONS);
    	
    	db.close();
    	
    	return entries;
    }
    
    /*
     * Adds an offline location entry to the SQLite database
     *
     */
    public void addOfflineLocation(LocationModel location) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_OFFLINE_LOCAL_ID, location.getLocalId());
        values.put(KEY_OFFLINE_LOCATION_ID, location.getId());
        values.put(KEY_OFFLINE_LOCATION_CLIENT_ID, location.getClient_id());
        values.put(KEY_OFFLINE_LOCATION_LATITUDE, location.getLatitude());
        values.put(KEY_OFFLINE_LOCATION_LONGITUDE, location.getLongitude());
        // The date must contain whitespace: the first token goes to the date column and the second
        // to the time column.
        values.put(KEY_OFFLINE_LOCATION_DATE, location.getDate().split("\\s+")[0]);
        values.put(KEY_OFFLINE_LOCATION_TIME, location.getDate().split("\\s+")[1]);
 
        // Inserting Row
        try {
	        // Any SQLException, not only a key collision, triggers a new random local id and a
	        // recursive retry.
	        db.insertOrThrow(TABLE_OFFLINE_LOCATIONS, null, values);
        } catch(SQLException e) {
        	location.setLocalId(new Random().nextInt());
        	addOfflineLocation(location);
        }
        
        db.close(); // Closing database connection
    }
 
    public ArrayList<LocationModel> getOfflineLocations(int clientId, String date) {
    	ArrayList<LocationModel> locationArray = new ArrayList<LocationModel>();
        String selectQuery = "SELECT  * FROM " + TABLE_OFFLINE_LOCATIONS + " WHERE " + KEY_OFFLINE_LOCATION_CLIENT_ID +
        		" = " + clientId + " AND " + KEY_OFFLINE_LOCATION_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(date)});
 
        if (cursor.moveToFirst()) {
            do {
            	// Offline rows have no name, address or types, so fixed "Unknown" and "" are
            	// passed to the shorter constructor. Latitude, longitude, date and time come from
            	// indexes 3 to 6.
            	LocationModel location = new LocationModel(Integer.parseInt(cursor.getString(0)),
            			Integer.parseInt(cursor.getString(1)),
            			Integer.parseInt(cursor.getString(2)),
            			"Unknown",
            			Double.parseDouble(cursor.getString(3)),
            			Double.parseDouble(cursor.getString(4)),
            			"",
            			cursor.getString(5) + " " + cursor.getString(6));
            	locationArray.add(location);
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        
        return locationArray;
    }
    
    /**
     * Matches the offline id column rather than the local primary key, so every offline row with
     * that id is removed.
     */
    public void deleteOfflineLocation(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        // It's a good practice to use parameter ?, instead of concatenate string
        db.delete(TABLE_OFFLINE_LOCATIONS, KEY_OFFLINE_LOCATION_ID + " = ?",
                new String[] {Integer.toString(id)});
        db.close();
    }
    
/**
 * Reads the failed table with the same positional mapping and placeholder name and address as
 * getOfflineLocations.
 */
public ArrayList<LocationModel> getFailedLocations(int clientId, String date) {
    	ArrayList<LocationModel> locationArray = new ArrayList<LocationModel>();
        String selectQuery = "SELECT  * FROM " + TABLE_FAILED_LOCATIONS + " WHERE " + KEY_FAILED_LOCATION_CLIENT_ID +
        		" = " + clientId + " AND " + KEY_FAILED_LOCATION_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(date)});
 
        if (cursor.moveToFirst()) {
            do {
            	LocationModel location = new LocationModel(Integer.parseInt(cursor.getString(0)),
            			Integer.parseInt(cursor.getString(1)),
            			Integer.parseInt(cursor.getString(2)),
            			"Unknown",
            			Double.parseDouble(cursor.getString(3)),
            			Double.parseDouble(cursor.getString(4)),
            			"",
            			cursor.getString(5) + " " + cursor.getString(6));
            	locationArray.add(location);
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();
        
        return locationArray;
    }
    
    /**
     * Plain insert with no retry. On a duplicate local id, SQLiteDatabase.insert logs the error
     * and returns -1 instead of throwing, so the row is not stored and the caller is not told.
     */
    public void addFailedLocation(LocationModel location) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FAILED_LOCAL_ID, location.getLocalId());
        values.put(KEY_FAILED_LOCATION_ID, location.getId());
        values.put(KEY_FAILED_LOCATION_CLIENT_ID, location.getClient_id());
        values.put(KEY_FAILED_LOCATION_LATITUDE, location.getLatitude());
        values.put(KEY_FAILED_LOCATION_LONGITUDE, location.getLongitude());
        values.put(KEY_FAILED_LOCATION_DATE, location.getDate().split("\\s+")[0]);
        values.put(KEY_FAILED_LOCATION_TIME, location.getDate().split("\\s+")[1]);
 
        // Inserting Row
        db.insert(TABLE_FAILED_LOCATIONS, null, values);
        db.close(); // Closing database connection
    }
    
    /**
     * Matches the failed id column, not the local primary key, so every failed row carrying that
     * id is removed.
     */
    public void deleteFailedLocation(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        // It's a good practice to use parameter ?, instead of concatenate string
        db.delete(TABLE_FAILED_LOCATIONS, KEY_FAILED_LOCATION_ID + " = ?",
                new String[] {Integer.toString(id)});
        db.close();
    }
    
    /*
     * Adds or replaces a support contact entry in the SQLite database
     *
     */
    public void addSupportContact(SupportContact supportContact) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The contact id is the primary key, so CONFLICT_REPLACE overwrites an existing contact
        // with the same id.
        values.put(KEY_SUPPORT_CONTACT_ID, supportContact.getId());
        values.put(KEY_SUPPORT_CONTACT_FIRST_NAME, supportContact.getFirst_name());
        values.put(KEY_SUPPORT_CONTACT_LAST_NAME, supportContact.getLast_name());
        values.put(KEY_SUPPORT_CONTACT_PHONE, supportContact.getPhone());
        values.put(KEY_SUPPORT_CONTACT_EMAIL, supportContact.getEmail());
        values.put(KEY_SUPPORT_CONTACT_CATEGORY, supportContact.getCategory());
        values.put(KEY_SUPPORT_CONTACT_ORDER, supportContact.getOrder());
 
        // Inserting Row
        db.insertWithOnConflict(TABLE_SUPPORT_NETWORK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }
 
    /**
     * Returns every contact. There is no ORDER BY, so the order column comes back only as data,
     * and any sorting by it happens elsewhere. parseInt on column 6 needs a non-null order.
     */
    public List<SupportContact> getSupportNetwork() {
    	ArrayList<SupportContact> supportContactList = new ArrayList<SupportContact>();
        String selectQuery = "SELECT  * FROM " + TABLE_SUPPORT_NETWORK;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	SupportContact supportContact = new SupportContact(Integer.parseInt(cursor.getString(0)),
            			cursor.getString(1),
            			cursor.getString(2),
            			cursor.getString(3),
            			cursor.getString(4),
            			cursor.getString(5),
            			Integer.parseInt(cursor.getString(6)));
            	supportContactList.add(supportContact);
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();

        return supportContactList;
    }
    
    /**
     * Returns the ids of all stored contacts, in the order the table returns them.
     */
    public List<Integer> getSupportNetworkIds() {
    	ArrayList<Integer> supportContactList = new ArrayList<Integer>();
        String selectQuery = "SELECT " + KEY_SUPPORT_CONTACT_ID + " FROM " + TABLE_SUPPORT_NETWORK;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	supportContactList.add(Integer.parseInt(cursor.getString(0)));
            } while (cursor.moveToNext());
           
        }
        cursor.close();
        db.close();

        return supportContactList;
    }
    
    /**
     * Matches on the primary key, so at most one contact is removed.
     */
    public void deleteSupportContact(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        // It's a good practice to use parameter ?, instead of concatenate string
        db.delete(TABLE_SUPPORT_NETWORK, KEY_SUPPORT_CONTACT_ID + " = ?",
                new String[] {Integer.toString(id)});
        db.close();
    }
}
