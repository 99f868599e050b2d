/*
 * Hosts the main screen, and on a fresh login or after a restart it loads server data into the
 * local database. On a fresh login it fetches locations, then moods, then support contacts, saving
 * each on a background task whose completion starts the next request. After a restart it reloads
 * only the locations. Bottom-bar tabs add an activities, support or locations fragment to one
 * container. A wake-up alarm drives LocationService: it is armed at creation, after a permission
 * grant, after returning from location settings, and again on a resume that follows a pause. Each
 * resume may schedule the yearly birthday and monthly sober-day broadcasts and shows a full-screen
 * greeting when today matches; the mood picked with emojiClick is stored and posted when the
 * activity pauses.
 */
package com.solvitra.soberlivingsync;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.solvitra.soberlivingsync.activities.ActivitiesFragment;
import com.solvitra.soberlivingsync.journey.LocationModel;
import com.solvitra.soberlivingsync.journey.LocationService;
import com.solvitra.soberlivingsync.journey.Locations;
import com.solvitra.soberlivingsync.journey.LocationsFragment;
import com.solvitra.soberlivingsync.receivers.NotificationPublisher;
import com.solvitra.soberlivingsync.receivers.SoberDayNotificationPublisher;
import com.solvitra.soberlivingsync.support.SupportContact;
import com.solvitra.soberlivingsync.support.SupportFragment;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * Taken from the in-memory current user when there is one, else from the saved "auth_token"
	 * preference; every API call below passes it.
	 */
	private String authToken;
	private SharedPreferences preferences;
	/**
	 * One editor shared by all writes; each write is committed with apply, so it reaches disk
	 * asynchronously.
	 */
	private SharedPreferences.Editor prefEditor;
	private ApiEndpoints apiService;
	private DatabaseHandler dbHandler;
    /**
     * Set by emojiClick and consumed by saveMood on pause, which clears it after sending; it stays
     * null when no emoji was picked or no last location was known.
     */
    private Mood currentMood;

    private BottomBar bottomBar;
	/**
	 * Comes from the "fetchLocations" extra of the starting intent and selects the full fetch
	 * chain in onCreate.
	 */
	private boolean shouldLoadLocations;
	private LocationManager locationManager;
	private AlarmManager alarmManager;
    private Intent locationServiceIntent;

    /**
     * Read again before each decision to arm the location alarm or to prompt for settings; the
     * alarm is armed only if at least one provider is on.
     */
    private boolean gpsEnabled, networkEnabled;
    /**
     * Static, so its value outlives this instance; set in onPause and reset at the end of every
     * onResume.
     */
    public static boolean appWasPaused;
    /**
     * Per-instance flag that lets onResume run the re-arm, logout and provider checks only when a
     * pause came first.
     */
    private boolean wasPaused;

    /**
     * These parsers are used only on the main thread, while the background tasks build their own.
     * serverFormat reads server timestamps with milliseconds, formatter writes and reads the
     * stored "seen" and "sent" values, moodFormat keeps mood dates to the minute, and
     * notificationFormat reduces a date to month and day so that days can be compared across
     * years.
     */
    private SimpleDateFormat
            serverFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS"),
            formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"),
            moodFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"),
            notificationFormat = new SimpleDateFormat("MM-dd");

	/**
	 * Stays null until fine-location permission and an enabled provider have both been present;
	 * onResume checks for null before re-arming.
	 */
	private PendingIntent locationServicePintent;
	private static final int LOCATION_POLLING_INTERVAL = 150000; //Two and a halfish minutes

    /**
     * Static, so these locks can be reached without a reference to this activity; each onCreate
     * replaces them with newly created locks.
     */
    public static PowerManager.WakeLock wakeLock;
    public static WifiManager.WifiLock wifiLock;

    /**
     * Left empty, so the back key neither finishes the activity nor pops the tab fragments that
     * the tab handlers put on the back stack.
     */
    @Override
    public void onBackPressed(){}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Crash reporting starts first, so a failure later in onCreate is still reported.
        Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_main);

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL asks the Wi-Fi radio to stay active while the lock is held.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLockTag");

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
		authToken = (AppHelper.getCurrentUser() == null) ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token();

        // Gson maps Date fields using this pattern with a zone offset; string date fields such as
        // arrival times are parsed by hand in the save tasks.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppHelper.getBaseUrl())
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();

		apiService = retrofit.create(ApiEndpoints.class);
		dbHandler = new DatabaseHandler(getBaseContext());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        setupActionBar();


		// A caller-supplied extra runs the full chain of locations, moods and contacts. Otherwise
		// a persisted "fetchLocations" flag triggers a locations-only reload into an emptied
		// table.
		shouldLoadLocations = getIntent().getBooleanExtra("fetchLocations",false);
		if (shouldLoadLocations) {
			getLocations();
		} else if (preferences.getBoolean("fetchLocations", false)) {
            Log.d("Reloading After Killed","11");
            // The flag is cleared before the request, so the reload runs once even if the request
            // fails.
            prefEditor.putBoolean("fetchLocations", false).apply();
            // Old rows are wiped so that the refetched visits are not stored next to earlier
            // copies.
            dbHandler.deleteAllLocations();
			reFetchLocations();
		}

        bottomBar = findViewById(R.id.bottomBar);
        // Each selection adds a new fragment on top of the same container, and the marker index is
        // reset to -1 whenever a tab other than locations is chosen.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                if (tabId == R.id.tab_activities) {
                	LocationsFragment.markerIndex = -1;
                    loadActivitiesFragment();
                }
                if (tabId == R.id.tab_support) {
                	LocationsFragment.markerIndex = -1;
                    loadSupportFragment();
                }
                if (tabId == R.id.tab_locations) {
                    loadLocationsFragment();
                }
            }
        });

        // Runs last, after the preferences, API client and location manager it relies on are set.
        startLocationService();
	}

    /**
     * Hides the default title and icon and shows the action_bar layout in their place.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View customView = LayoutInflater.from(this).inflate(R.layout.action_bar,null);

        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void openPowerSettings(Context context) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        context.startActivity(intent);
    }

	/**
	 * Refreshes the provider flags, then arms an alarm 5.5 s out that starts LocationService, if
	 * fine location is granted and a provider is on. On API 23 and later, setAndAllowWhileIdle
	 * fires once even in Doze, and this class re-arms it only on resume. Older versions repeat
	 * every AppHelper.LOCATION_POLLING_INTERVAL. Without the permission it asks for it with code
	 * 1000 and gets called again from onRequestPermissionsResult on a grant. With permission but
	 * no provider, nothing is armed.
	 */
	private void startLocationService(){
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
            if (networkEnabled || gpsEnabled) {
                locationServiceIntent = new Intent(this, LocationService.class);
                // Request code 0 and the same target give this PendingIntent the same identity as
                // the one built in onActivityResult, so setting an alarm with either replaces the
                // earlier alarm instead of adding a second one.
                locationServicePintent = PendingIntent.getService(this, 0, locationServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Shared through AppHelper so that code outside this activity can reach the same
                // PendingIntent.
                AppHelper.setLocationPintent(locationServicePintent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5500L, locationServicePintent);
                } else {
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 5500L,
                            AppHelper.LOCATION_POLLING_INTERVAL,
                            locationServicePintent);
                }
            }
        }
		else {
			// Code 1000 is the one onRequestPermissionsResult matches.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
		}
	}

	/**
	 * Last request of the chain. The response body is null for non-2xx replies, and
	 * SaveSupportNetwork then stores nothing; a network failure also ends the chain here.
	 */
	private void getSupportNetwork(){
        Call<List<SupportContact>> call = apiService.getSupportNetwork(this.authToken);
        call.enqueue(new Callback<List<SupportContact>>() {
            @Override
            public void onResponse(Call<List<SupportContact>> call, Response<List<SupportContact>> response) {
                if (response.code() == 401) {

                }
                MainActivity.SaveSupportNetwork saveSupportNetwork = new MainActivity.SaveSupportNetwork();
                saveSupportNetwork.setContacts(response.body());
                saveSupportNetwork.execute("");
            }

            @Override
            public void onFailure(Call<List<SupportContact>> call, Throwable t) {
            }
        });
	}

    /**
     * First request of the full chain. After a response, SaveLocations stores the visits and its
     * onPostExecute calls getMoods, so moods are requested only after the locations are written.
     */
    private void getLocations(){
        Call<List<Locations>> call = apiService.getLocations(this.authToken);
        call.enqueue(new Callback<List<Locations>>() {
            @Override
            public void onResponse(Call<List<Locations>> call, Response<List<Locations>> response) {
            	Log.d("Loc Resp",""+response.code());
                if (response.code() == 401) {

                }
                SaveLocations saveLocations = new SaveLocations();
                saveLocations.setLocations(response.body());
                saveLocations.execute("");
            }

            // As when no body comes, the chain goes on to moods and contacts.
            @Override
            public void onFailure(Call<List<Locations>> call, Throwable t) {
                getMoods();
            }
        });
    }

	/**
	 * Sends the same request as getLocations but saves through SaveNewLocations, which has no
	 * follow-up, so no moods or contacts are fetched. A failure leaves the table empty, because
	 * onCreate cleared it first.
	 */
	private void reFetchLocations(){
		Call<List<Locations>> call = apiService.getLocations(this.authToken);
		call.enqueue(new Callback<List<Locations>>() {
			@Override
			public void onResponse(Call<List<Locations>> call, Response<List<Locations>> response) {
				Log.d("Loc Resp",""+response.code());
				if (response.code() == 401) {

				}
				SaveNewLocations saveLocations = new SaveNewLocations();
				saveLocations.setLocations(response.body());
				saveLocations.execute("");
			}

			@Override
			public void onFailure(Call<List<Locations>> call, Throwable t) {
			}
		});
	}

	/**
	 * Middle request of the chain. On success SaveMoods.onPostExecute calls getSupportNetwork, and
	 * on failure it is called directly, so contacts are requested either way.
	 */
	private void getMoods() {
		Call<List<Mood>> call = apiService.getMoods(this.authToken);
		call.enqueue(new Callback<List<Mood>>() {
			@Override
			public void onResponse(Call<List<Mood>> call, Response<List<Mood>> response) {
				Log.d("MoodResp",""+response.code());
				SaveMoods saveMoods = new SaveMoods();
				saveMoods.setMoods(response.body());
				saveMoods.execute("");
			}

			@Override
			public void onFailure(Call<List<Mood>> call, Throwable t) {
				getSupportNetwork();
			}
		});
	}

    /**
     * Turns each server visit into one or two LocationModel rows, one for arrival and one for
     * departure. The visits are sorted by date first so that rows are inserted in time order.
     */
    private class SaveLocations extends AsyncTask<String, Void, String> {
        List<Locations> locations;

        @Override
        protected String doInBackground(String... strings) {
            // A null body returns at once; onPostExecute still runs, so the chain still moves on
            // to moods.
            if (locations == null) return null;
            // The single H drops the hour's leading zero, so 09:05 is stored as 9:05 while 14:30
            // stays 14:30; Locale.US keeps the digits ASCII.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US);
            // Its own copy: the main thread parses with the activity's meanwhile.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			// An unparseable date makes compare return 0; Collections.sort is stable, so such
			// records keep their server order relative to the ones they tie with.
			Collections.sort(locations, new Comparator<Locations>() {
				@Override
				public int compare(Locations o1, Locations o2) {
					int c = 0;
					try {
						c = serverFormat.parse(o1.getDate()).compareTo(serverFormat.parse(o2.getDate()));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					return c;
				}
			});
			for (Locations location : locations) {
                try {
                    String arrived = format.format(serverFormat.parse(location.getArrived()));
                    String departed = format.format(serverFormat.parse(location.getDeparted()));
                    // Each row gets a random int id from a new Random, while the server's record
                    // id goes into the second argument.
                    LocationModel arr = new LocationModel(new Random().nextInt(), location.getId(), location.getClient_id()
                            , location.getName(), location.getLatitude(), location.getLongitude(), location.getAddress(), arrived, location.getTypes());
                    LocationModel depar = new LocationModel(new Random().nextInt(), location.getId(), location.getClient_id()
                            , location.getName(), location.getLatitude(), location.getLongitude(), location.getAddress(), departed, location.getTypes());
					// Times are compared after reduction to the minute. Arrival 9:05 with
					// departure 9:05 stores one row; departure 9:40 stores two rows that differ
					// only in time and local id.
					if (arrived.equals(departed)) {
						dbHandler.addLocation(arr);
					} else {
						dbHandler.addLocation(arr);
						dbHandler.addLocation(depar);
					}
				} catch (ParseException e) {
					Log.d("Parsing Date", "Error" + e.getMessage());
					e.printStackTrace();
				}
			}

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread after every row is written, then starts the moods request.
            getMoods();
        }

        public List<Locations> getLocations() {
            return locations;
        }

        public void setLocations(List<Locations> locations) {
            this.locations = locations;
        }
    }

	/**
	 * Does the same sorting and one-or-two-row conversion as SaveLocations, but is used for the
	 * reload after a restart and starts no further request when done.
	 */
	private class SaveNewLocations extends AsyncTask<String, Void, String> {
		List<Locations> locations;

		@Override
		protected String doInBackground(String... strings) {
			if (locations == null) return null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US);
			SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			Collections.sort(locations, new Comparator<Locations>() {
				@Override
				public int compare(Locations o1, Locations o2) {
					int c = 0;
					try {
						c = serverFormat.parse(o1.getDate()).compareTo(serverFormat.parse(o2.getDate()));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					return c;
				}
			});
			for (Locations location : locations) {
				try {
					String arrived = format.format(serverFormat.parse(location.getArrived()));
					String departed = format.format(serverFormat.parse(location.getDeparted()));
					LocationModel arr = new LocationModel(new Random().nextInt(), location.getId(), location.getClient_id()
							, location.getName(), location.getLatitude(), location.getLongitude(), location.getAddress(), arrived, location.getTypes());
					LocationModel depar = new LocationModel(new Random().nextInt(), location.getId(), location.getClient_id()
							, location.getName(), location.getLatitude(), location.getLongitude(), location.getAddress(), departed, location.getTypes());
					if (arrived.equals(departed)) {
						dbHandler.addLocation(arr);
					} else {
						dbHandler.addLocation(arr);
						dbHandler.addLocation(depar);
					}
				} catch (ParseException e) {
					Log.d("Parsing Date", "Error" + e.getMessage());
					e.printStackTrace();
				}
			}

			return null;
		}

		public List<Locations> getLocations() {
			return locations;
		}

		public void setLocations(List<Locations> locations) {
			this.locations = locations;
		}
	}
    /**
     * Rewrites each server mood date to minute precision before storing it, which is the same form
     * emojiClick gives new moods; a time of T14:30:59.123 becomes 14:30.
     */
    private class SaveMoods extends AsyncTask<String, Void, String>{
		List<Mood> moods;

		@Override
		protected String doInBackground(String... strings) {
			// Copies of its own: the main thread formats with the activity's meanwhile.
			SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"), moodFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// A null list stores nothing, and onPostExecute still starts the contacts request.
			if (moods != null)
			for (Mood m : moods){
				try {
					// A mood whose date cannot be parsed is neither rewritten nor stored.
					m.setDate(moodFormat.format(serverFormat.parse(m.getDate())));
					dbHandler.addMood(m);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public List<Mood> getMoods() {
			return moods;
		}

		public void setMoods(List<Mood> moods) {
			this.moods = moods;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Runs after all moods are written, so contacts come last.
			getSupportNetwork();
		}
	}

	/**
	 * Stores every contact from the response. With a null list, the loop's NullPointerException is
	 * caught and nothing is stored. It has no onPostExecute, so the chain ends with this task.
	 */
	private class SaveSupportNetwork extends AsyncTask<String, Void, String> {
        List<SupportContact> contacts;

		@Override
		protected String doInBackground(String... strings) {
        	try {for (SupportContact contact : contacts) dbHandler.addSupportContact(contact);} catch (NullPointerException e){e.printStackTrace();}
			return null;
		}

        public List<SupportContact> getContacts() {
            return contacts;
        }

        public void setContacts(List<SupportContact> contacts) {
            this.contacts = contacts;
        }
    }

	/**
	 * add rather than replace keeps earlier tab fragments underneath in selectedTabFrame, and each
	 * one is recorded on the back stack. This uses the platform FragmentManager, not the support
	 * one.
	 */
	private void loadActivitiesFragment(){
        android.app.FragmentManager fm = getFragmentManager();
        android.app.FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(R.id.selectedTabFrame, new ActivitiesFragment());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Works the same way as loadActivitiesFragment, with a SupportFragment.
     */
    private void loadSupportFragment(){
        android.app.FragmentManager fm = getFragmentManager();
        android.app.FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(R.id.selectedTabFrame, new SupportFragment());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Works the same way as loadActivitiesFragment, with a LocationsFragment; this tab is the only
     * one that leaves markerIndex unchanged.
     */
    private void loadLocationsFragment(){
        android.app.FragmentManager fm = getFragmentManager();
        android.app.FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(R.id.selectedTabFrame, new LocationsFragment());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Shows the prompt 750 ms later on the main thread. Enable opens the location settings with
     * request code 410, which onActivityResult handles, and Cancel only closes the dialog.
     */
    private void showLocationDialog(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setMessage("Location not enabled");
                dialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, 410);
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
                dialog.show();
            }
        }, 750);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not read; the providers are checked again instead, because the user
        // comes back from settings without a result.
        if (requestCode == 410) {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (networkEnabled || gpsEnabled) {
                locationServiceIntent = new Intent(this, LocationService.class);
                // Flags 0 with code 0 resolve to the same PendingIntent identity as in
                // startLocationService, so this alarm replaces that one; here it repeats on every
                // API level and first fires after 2 s.
                locationServicePintent = PendingIntent.getService(this, 0, locationServiceIntent, 0);
                AppHelper.setLocationPintent(locationServicePintent);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+2000, AppHelper.LOCATION_POLLING_INTERVAL, locationServicePintent);
            }
        }
    }

    /**
     * Marks the pause for onResume and sends any picked mood each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
        appWasPaused = true;

        saveMood();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stores the resume time in AppHelper before the notification checks below run.
        AppHelper.setCurrentDate(new Date());

        String sentBirthdayPush = preferences.getString("birthdaySent", "");

        //checking if we have sent a push for the birthday yet
        if (sentBirthdayPush.equals("")) {
            scheduleBirthdayNotification();
        }
        else {
            try {
                // Reschedules only when the stored time is not before the current time cut to
                // whole seconds. A past value skips scheduling, and so does one that cannot be
                // parsed.
                if (!(formatter.parse(sentBirthdayPush).before(formatter.parse(formatter.format(new Date()))))) {
                    scheduleBirthdayNotification();
                }
            } catch (ParseException ignored) {
            }
        }

        String sentSoberDayPush = preferences.getString("soberDateSent", "");

        if (sentSoberDayPush.equals("")) {
            scheduleSoberDayNotification();
        }
        else {
            try {
                if (!(formatter.parse(sentSoberDayPush).before(formatter.parse(formatter.format(new Date()))))) {
                    scheduleSoberDayNotification();
                }
            } catch (ParseException ignored) {
            }
        }

        String seenBirthday = preferences.getString("birthdaySeen", "");
        // The current user's birthdate is used when the user is in memory, else the saved copy.
        String birthDate = (AppHelper.getCurrentUser() == null) ? preferences.getString("birthdate", "") : AppHelper.getCurrentUser().getBirthdate();

        //shows the birthday screen unless it was already seen today
        showBirthdayNotification(seenBirthday, birthDate);

        String seenSoberDate = preferences.getString("soberDateSeen", "");
        String soberDate = (AppHelper.getCurrentUser() == null) ? preferences.getString("sober_date", "") : AppHelper.getCurrentUser().getSober_date();

        showSoberDateNotification(seenSoberDate, soberDate);

        if (wasPaused) {
            // The previous alarm is cancelled before it is re-armed, so only one schedule is
            // active. Without a PendingIntent (location off or not allowed) there is none.
            if (locationServicePintent != null) alarmManager.cancel(locationServicePintent);
            if (locationServicePintent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5500L, locationServicePintent);
            } else if (locationServicePintent != null) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 5500L,
                        AppHelper.LOCATION_POLLING_INTERVAL,
                        locationServicePintent);
            }

            // Runs only on a resume after a pause. It clears every preference, including the token
            // and this flag, and opens LoginActivity in a new task.
            if (preferences.getBoolean("logoutOnResume", false)){
                Intent loggedOut = new Intent(this, LoginActivity.class);
                // showDialog must be read before the clear below, which would otherwise drop it.
                if (preferences.getBoolean("showDialog",false)) loggedOut.putExtra("showDialog",true);
                loggedOut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                prefEditor.clear();
                prefEditor.apply();
                startActivity(loggedOut);
            }
            // Waits 750 ms before checking the providers, and showLocationDialog adds a further
            // 750 ms before the prompt appears.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    if (!networkEnabled && !gpsEnabled) {
                        showLocationDialog();
                    }
                }
            }, 750);
            // Reset here so that a later resume without a pause skips this block.
            wasPaused = false;
        }
        // Cleared on every resume: a new instance was never paused, but the one before it may have been.
        appWasPaused = false;
    }

    /**
     * Has the View-taking signature used for layout onClick handlers. It clears every emoji's
     * background, highlights and centers the clicked one, and builds a mood from the view's tag,
     * which must be an integer string, the last known location and the current minute. With no
     * last location the mood is null, so nothing is saved on pause.
     */
    public void emojiClick(View view){
        for (View emoji : AppHelper.getEmojis()) {
            emoji.setBackgroundResource(0);
        }
        AppHelper.setSelectedEmoji(view);
        AppHelper.getSelectedEmoji().setBackgroundResource(R.drawable.mood_selected);
        // These new RelativeLayout params replace the view's existing ones and assume a
        // RelativeLayout parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        AppHelper.getSelectedEmoji().setLayoutParams(params);

        if (AppHelper.getLastLocation() == null) {
            currentMood = null;
        } else {
            currentMood = new Mood(new Random().nextInt(),
                    Integer.valueOf(view.getTag().toString()),
                    AppHelper.getLastLocation().getId(),
                    moodFormat.format(new Date())
            );
        }
        Log.d("MOOD",""+currentMood);
    }

    /**
     * Writes the mood to the local database first, then posts it without waiting and only logs the
     * reply. The mood is cleared right after enqueueing, so each pick is sent once whatever the
     * outcome. The emoji highlight is then reset whether or not a mood existed.
     */
    private void saveMood() {
        if (this.currentMood != null) {
            dbHandler.addMood(this.currentMood);
            Log.d("CURRMOODID",""+this.currentMood.getLocationId());
            String date = "";
            // ISO8601Utils.format writes UTC with a trailing Z, so a mood picked at 14:30 in a
            // zone two hours ahead of UTC is sent as 12:30:00Z; on a parse failure the empty
            // string is sent.
            try {date = ISO8601Utils.format(moodFormat.parse(this.currentMood.getDate()));} catch (ParseException e) {e.printStackTrace();}
            Call<Void> call = apiService.postMood(this.authToken,
                    date,
                    this.currentMood.getType(),
                    this.currentMood.getLocationId()
            );
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.d("Post Mood", "" + response.code());
                    switch (response.code()) {
                        case 200:
                            Log.d("Post Mood", "Success");
                            break;
                        case 403:
                            Log.d("Post Mood", "Unauthorized");
                            break;
                        case 422:
                            Log.d("Post Mood", "Missing Params");
                            break;
                        case 500:
                            Log.d("Post Mood", "" + response.message());
                            break;
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    t.printStackTrace();
                }
            });
            this.currentMood = null;
        }
        AppHelper.setSelectedEmoji(null);
        for (View view : AppHelper.getEmojis()) {
            view.setBackgroundResource(0);
        }
    }

    private void addMood() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        dbHandler.getLocation(
                (AppHelper.getCurrentUser() == null ) ? preferences.getInt("client_id",0) : AppHelper.getCurrentUser().getId(),
                currentMood.getLocationId()
        );
        List<Integer> moodLocationIds = new ArrayList<>();

        List<Mood> moods = dbHandler.getMoods(format.format(new Date()));
        for (Mood m : moods) {
            if (m.getLocationId() == currentMood.getLocationId() && m.getDate().split("\\s+")[0].equals(format.format(new Date())))
            moodLocationIds.add(m.getLocationId());
        }
        for (int locationId : moodLocationIds) {
        }
        dbHandler.addMood(currentMood);
    }

    /**
     * Checks for the greeting when it was never seen, or when the stored seen date falls on a
     * different month and day from today; a seen value that cannot be parsed skips it.
     */
    private void showBirthdayNotification(String seenBirthday, String birthDate) {
        if (seenBirthday.equals("")) {
            createBirthdayNotification(birthDate);
        }
        else {
            try {
                String formattedSeenDate = notificationFormat.format(formatter.parse(seenBirthday));
                String formattedToday = notificationFormat.format(new Date());
                if (!(formattedSeenDate.equals(formattedToday))) {
                    createBirthdayNotification(birthDate);
                }
            }
            catch (ParseException e) {e.printStackTrace();}
        }
    }

    /**
     * Reduces the stored birthdate, which must be in server format with milliseconds, to month and
     * day, and shows a full-screen greeting only when that equals today. An unparseable birthdate
     * shows nothing.
     */
    private void createBirthdayNotification(String birthday) {
        Log.d("Creating", "Birthday screen");
        try {
            String formattedBirthday = notificationFormat.format(serverFormat.parse(birthday));
            String formattedToday = notificationFormat.format(new Date());

            Log.d("Birthday", formattedBirthday);
            Log.d("Today", formattedToday);

            if (formattedBirthday.equals(formattedToday)) {
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.notification_birthday);
                TextView name = dialog.findViewById(R.id.birthdayName);
                name.setText((AppHelper.getCurrentUser() == null) ? preferences.getString("first_name","") : AppHelper.getCurrentUser().getFirst_name());
                dialog.findViewById(R.id.birthdayDismiss).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored in the formatter pattern, so showBirthdayNotification can parse
                        // it back and suppress the screen for the rest of the day.
                        prefEditor.putString("birthdaySeen", formatter.format(new Date()));
                        prefEditor.apply();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (ParseException e) {e.printStackTrace();}
    }

    /**
     * Arms a broadcast to NotificationPublisher with code 0 at 08:00 on the birth month and day,
     * this year or next. On a parse failure, month and day stay 0.
     */
    private void scheduleBirthdayNotification() {
        Log.d("Scheduling", "Birthday notif");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        int month = 0, day = 0;
        String birthday = (AppHelper.getCurrentUser() == null) ? preferences.getString("birthdate","") : AppHelper.getCurrentUser().getBirthdate();
        try {
            String formattedBirthday = format.format(serverFormat.parse(birthday));
            // Calendar months are zero-based, so a month field of 07 becomes 6.
            month = Integer.valueOf(formattedBirthday.split("-")[1]) - 1;
            day = Integer.valueOf(formattedBirthday.split("-")[2]);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        PendingIntent notificationIntent;
        Intent intent = new Intent(this, NotificationPublisher.class);
        notificationIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // clear zeroes every field, including seconds and milliseconds, so the alarm lands at
        // exactly 08:00:00.000.
        cal.clear();
        cal.set(Calendar.getInstance().get(Calendar.YEAR), month, day, 8, 0);
        // A birthday already past this year moves to next year; on a resume after 08:00 on the
        // birthday itself, the first alarm is also next year's.
        if (cal.getTime().before(new Date())) {
            cal.add(Calendar.YEAR, 1);
        }
        Log.d("CAL",""+cal.getTime());
        // 31536000000 ms is 365 days of 86400000 ms each.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 31536000000L, notificationIntent);
    }

    /**
     * Uses the same seen-today test as showBirthdayNotification, applied to the sober-date screen.
     */
    private void showSoberDateNotification(String seenSoberDate, String soberDate) {
        if (seenSoberDate.equals("")) {
            createSoberDateNotification(soberDate);
        }
        else {
            try {
                String formattedSeenDate = notificationFormat.format(formatter.parse(seenSoberDate));
                String formattedToday = notificationFormat.format(new Date());
                if (!(formattedSeenDate.equals(formattedToday))) {
                    createSoberDateNotification(soberDate);
                }
            }
            catch (ParseException e) {e.printStackTrace();}
        }
    }

    /**
     * Marks a monthly anniversary by comparing only the day of the month. A sober day of 31 maps
     * to this month's last day, so it is shown on the 30th in a 30-day month and on the 28th or
     * 29th in February.
     */
    private void createSoberDateNotification(String soberDate) {
        Log.d("Creating", "Sober screen");
        try {
            String formattedSoberDay = notificationFormat.format(serverFormat.parse(soberDate));
            String formattedToday = notificationFormat.format(new Date());
            // notificationFormat gives MM-dd, so index 1 of the split is the day.
            int soberDay = Integer.valueOf(formattedSoberDay.split("-")[1]);
            if (soberDay == 31) {
                int lastDayOfMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
                soberDay = lastDayOfMonth;
            }
            int today = Integer.valueOf(formattedToday.split("-")[1]);

            if (soberDay == today) {
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.notification_sober_day);
                TextView name = dialog.findViewById(R.id.soberDayName);
                name.setText((AppHelper.getCurrentUser() == null) ? preferences.getString("first_name","") : AppHelper.getCurrentUser().getFirst_name());
                dialog.findViewById(R.id.soberDayDismiss).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored in the formatter pattern, so showSoberDateNotification can parse
                        // it back.
                        prefEditor.putString("soberDateSeen", formatter.format(new Date()));
                        prefEditor.apply();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (ParseException e) {e.printStackTrace();}
    }

    /**
     * Arms a broadcast to SoberDayNotificationPublisher with request code 10, at 08:00 on the
     * sober date's day of month; on a parse failure the day stays 0.
     */
    private void scheduleSoberDayNotification() {
        Log.d("Scheduling", "Sober notif");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        int day = 0;
        String soberDate = (AppHelper.getCurrentUser() == null) ? preferences.getString("sober_date","") : AppHelper.getCurrentUser().getSober_date();
        try {
            String formattedSoberDay = format.format(serverFormat.parse(soberDate));
            day = Integer.valueOf(formattedSoberDay.split("-")[2]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        PendingIntent notificationIntent;
        Intent intent = new Intent(this, SoberDayNotificationPublisher.class);
        notificationIntent = PendingIntent.getBroadcast(this, 10, intent, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.clear();
        cal.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), day, 8, 0);
        // Starts in the current month and steps forward one month at a time until the date is
        // after now. Day 14 with today in June gives the 14th of June at 08:00, or the 14th of
        // July if that time has passed.
        while (cal.getTime().before(new Date())) {
            cal.add(Calendar.MONTH, 1);
        }
        // 2592000000 ms is 30 days, so repeats after the first one follow 30-day steps rather than
        // the calendar day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 2592000000L, notificationIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000: {
                // Only fine location was requested, so index 0 is its result. A grant retries
                // startLocationService; a denial arms nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationService();
                }
            }
            break;
        }
    }
}
