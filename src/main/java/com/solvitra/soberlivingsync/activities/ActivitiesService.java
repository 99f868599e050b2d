/*
 * Pulls the user's support network and then their activities from the server into the local
 * database, one step after another. onHandleIntent builds the Gson-backed Retrofit client, the
 * preferences and the auth token, and then requests the contacts. The contact callback hands them
 * to SaveSupportNetwork, and that task's onPostExecute starts loadActivities. loadActivities
 * passes the result to SaveActivities, which prunes and stores today's activities, starts the
 * offline progress services and notifies a ResultReceiver. A 403 or 401 at either request clears
 * preferences and routes the user to LoginActivity, now or when the app resumes.
 */
package com.solvitra.soberlivingsync.activities;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.soberlivingsync.ApiEndpoints;
import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.DatabaseHandler;
import com.solvitra.soberlivingsync.LoginActivity;
import com.solvitra.soberlivingsync.MainActivity;
import com.solvitra.soberlivingsync.support.SupportContact;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ActivitiesService extends IntentService {

    private Retrofit retrofit;
    private ApiEndpoints apiService;
    private DatabaseHandler dbHandler;
    private Gson gson;
    private String authToken;
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;
    /**
     * Reads server activity dates in the device's default zone, since no zone is set.
     * parse(String) stops after the milliseconds, so any zone suffix the server appends is
     * ignored.
     */
    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * Formats the yyyy-MM-dd day strings kept in the database; its zone is set in loadActivities.
     */
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Server ids from the latest activity pull: cleared at the start of each load and filled by
     * SaveActivities, which deletes local activities for today that are not in it.
     */
    private List<Integer> activityIds;

    public ActivitiesService() {
        // IntentService uses this name for its worker thread.
        super("ActivitiesService");
    }


    /**
     * Binding is not supported; the service is only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the IntentService worker thread but only enqueues the first request, so it returns
     * before any network result; the rest of the chain runs from Retrofit callbacks and
     * AsyncTasks.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d("STRT","Activity Service");
        dbHandler = new DatabaseHandler(getBaseContext());
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        retrofit = new Retrofit.Builder()
                .baseUrl(AppHelper.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        apiService = retrofit.create(ApiEndpoints.class);
        activityIds = new ArrayList<>();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        prefEditor = preferences.edit();
        // When getCurrentUser returns null, calling getAuth_token throws NullPointerException, and
        // the token saved in preferences is used instead, or an empty string if none was saved.
        try {
            authToken = AppHelper.getCurrentUser().getAuth_token();
        } catch (NullPointerException e) {
            authToken = preferences.getString("auth_token", "");
        }
        getSupportNetwork();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    private void getSupportNetwork() {
        Call<List<SupportContact>> call = apiService.getSupportNetwork(authToken);
        call.enqueue(new Callback<List<SupportContact>>() {
            @Override
            public void onResponse(Call<List<SupportContact>> call, Response<List<SupportContact>> response) {
                // A 403 logs out and asks LoginActivity for a dialog; a 401 logs out without one.
                // Any other code goes on to saving, where body() is null for error responses; the
                // contact loop then throws, the catch leaves stored contacts untouched, and
                // loadActivities still runs.
                if (response.code() == 403) {
                    logout(true);
                } else if (response.code() == 401) {
                    logout(false);
                } else {
                    SaveSupportNetwork saveSupportNetwork = new SaveSupportNetwork();
                    saveSupportNetwork.setContacts(response.body());
                    saveSupportNetwork.execute("");
                }
            }

            // On a network failure the chain stops here, so no activities are loaded in this run.
            @Override
            public void onFailure(Call<List<SupportContact>> call, Throwable t) {

            }
        });
    }

    private void loadActivities() {
        activityIds.clear();
        // Both "today" in SaveActivities and the stored day strings are days of the device's zone,
        // the one that the server times are read in and that the tabs look days up by. This must
        // run before SaveActivities formats with this object.
        dbDateFormat.setTimeZone(TimeZone.getDefault());
        Call<ActivityResponse> call;
        // A stamp from the last successful load is sent with the request; with none, only the
        // token is sent.
        if (AppHelper.LAST_ACTIVITIES_LOAD != null && !AppHelper.LAST_ACTIVITIES_LOAD.isEmpty()) {
            call = apiService.getActivities(authToken, AppHelper.LAST_ACTIVITIES_LOAD);
        } else {
            call = apiService.getActivities(authToken);
        }
        // Taken before enqueue, in UTC ISO 8601 form, so it marks when the request left the
        // device.
        final String requested = ISO8601Utils.format(new Date());
        call.enqueue(new Callback<ActivityResponse>() {
            @Override
            public void onResponse(Call<ActivityResponse> call, Response<ActivityResponse> response) {
                // Only exactly 200 stores data; any other success code falls through to the
                // logging branch.
                if (response.code() == 200) {
                    Log.d("Activities Loaded", "" + String.valueOf(response.body()));
                    // This is stamped with device time when the request was sent, so what changes
                    // while it is in flight is fetched again by the next load.
                    AppHelper.LAST_ACTIVITIES_LOAD = requested;
                    SaveActivities saveActivities = new SaveActivities();
                    saveActivities.setModels(response.body().getActivityModels());
                    saveActivities.setIds(response.body().getActivityIds());
                    saveActivities.execute("");

                } else if (response.code() == 403) {
                    logout(true);
                    Log.d("CODE", "" + response.code());
                    try {
                        // string() consumes the error body; an IOException while reading it is
                        // only printed.
                        Log.d("CODE", "" + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 401) {
                    logout(false);
                    Log.d("CODE", "" + response.code());
                    try {
                        Log.d("CODE", "" + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("In","Activity Service");
                    Log.d("CODE", "" + response.code());
                    try {
                        Log.d("CODE", "" + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ActivityResponse> call, Throwable t) {
                Log.d("ERROR", "" + t.getMessage());
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Destroyed","Activity Service");
    }

    /**
     * Clears every preference, including the saved token and client_id, and commit writes
     * synchronously before LoginActivity can read them.
     */
    private void logout(boolean sendExtra) {
        prefEditor.clear();
        prefEditor.commit();
        Intent loggedOut = new Intent(this, LoginActivity.class);
        if (sendExtra) {
            loggedOut.putExtra("showDialog", true);
        }
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        loggedOut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!MainActivity.appWasPaused) {
            startActivity(loggedOut);
        } else {
            // App is in the background: defer the logout until it resumes
            prefEditor.putBoolean("logoutOnResume", true);
            prefEditor.putBoolean("showDialog", sendExtra);
            prefEditor.commit();
        }
    }

    /**
     * contacts must be set before execute; it is the server list that replaces the local one.
     */
    private class SaveSupportNetwork extends AsyncTask<String, Void, String> {
        List<SupportContact> contacts;

        @Override
        protected String doInBackground(String... strings) {
            List<Integer> currentContactIds = dbHandler.getSupportNetworkIds();
            List<Integer> remoteContactIds = new ArrayList<>();
            try {
                for (SupportContact c : contacts) {
                    remoteContactIds.add(c.getId());
                }

                // Removes by position through indexOf, because remove(int) would treat the id as
                // an index. With local ids [3, 5, 8] and remote [5, 9], ids 3 and 8 remain and are
                // deleted.
                for (int id : remoteContactIds) {
                    if (currentContactIds.contains(id)) {
                        currentContactIds.remove(currentContactIds.indexOf(id));
                    }
                }
                if (!currentContactIds.isEmpty()) {
                    for (int id : currentContactIds) {
                        dbHandler.deleteSupportContact(id);
                    }
                }
                // Every remote contact is passed to addSupportContact, whether or not it was
                // already stored.
                for (SupportContact contact : contacts) {
                    dbHandler.addSupportContact(contact);
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * onPostExecute runs on the main thread after the contacts are written, which is what
         * orders the activity load after the contact sync.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loadActivities();
        }

        public List<SupportContact> getContacts() {
            return contacts;
        }

        public void setContacts(List<SupportContact> contacts) {
            this.contacts = contacts;
        }
    }

    /**
     * models and ids come from one 200 response and must both be set before execute.
     */
    private class SaveActivities extends AsyncTask<String, Void, String> {
        List<ActivityModel> models;
        List<Integer> ids;

        @Override
        protected String doInBackground(String... strings) {
            // activityIds was cleared in loadActivities, so after this it holds exactly the ids
            // from this response.
            activityIds.addAll(ids);
            int clientId;
            if (AppHelper.getCurrentUser() == null) {
                clientId = preferences.getInt("client_id", 0);
            } else {
                clientId = AppHelper.getCurrentUser().getId();
            }
            // Deletes local activities for this client on the current day whose ids the server
            // did not return. It falls back to client id 0 when neither a user nor a stored id
            // exists.
            List<Integer> localIds = dbHandler.getActivityIds(clientId, dbDateFormat.format(Calendar.getInstance().getTime()));
            Log.d("LocalIds", "" + localIds.size());
            // With today's local ids [10, 11, 12] and server ids [11, 12, 20], only activity 10 is
            // deleted; activities on other days are never checked.
            for (int i = 0; i < localIds.size(); i++) {
                if (!activityIds.contains(localIds.get(i))) {
                    Log.d("LocalIds", "" + String.valueOf(localIds.get(i)));
                    dbHandler.deleteActivity(localIds.get(i));
                }
            }
            for (ActivityModel m : models) {
                try {
                    // The server timestamp is cut down to its local yyyy-MM-dd day before storing.
                    // A model whose date fails to parse is not stored, but its progresses below
                    // are still processed.
                    String formattedDate = dbDateFormat.format(serverFormat.parse(m.getDate()));
                    m.setDate(formattedDate);
                    dbHandler.addActivity(m);
                } catch (ParseException e) {
                    Log.d("PARSE", "ERROR");
                    e.printStackTrace();
                }

                // getProgresses must not be null, since isEmpty is called on it directly.
                if (!m.getProgresses().isEmpty()) {
                    for (ActivityProgress p : m.getProgresses()) {
                        try {
                            // Parsing reads only a leading yyyy-MM-dd and ignores any time part
                            // that follows. Since parse and format use one zone, the day is kept
                            // unchanged.
                            p.setDbDate(dbDateFormat.format(dbDateFormat.parse(p.getClient_created_at())));
                            dbHandler.addProgress(p);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The server answered and this pull is stored, so progress queued while offline is
            // sent now, and its id swapped, before the next pull.
            if (!AppHelper.getOfflineProgressAdd().isEmpty()) getApplicationContext().startService(new Intent(getApplicationContext(), AddProgressService.class));
            if (!AppHelper.getOfflineProgressDel().isEmpty()) getApplicationContext().startService(new Intent(getApplicationContext(), DeleteProgressService.class));

            // The receiver gets result code 0 with a ServiceTag extra; if none is registered the
            // notice is dropped.
            ResultReceiver rec = AppHelper.getReceiver();

            Bundle b = new Bundle();
            b.putString("ServiceTag", "robin");
            if (rec != null) {
                rec.send(0, b);
            }

        }

        public List<ActivityModel> getModels() {
            return models;
        }

        /**
         * Replaces the list of models to be stored; set it before execute.
         */
        public void setModels(List<ActivityModel> models) {
            this.models = models;
        }

        public List<Integer> getIds() {
            return ids;
        }

        /**
         * Must be non-null before execute, because doInBackground passes it straight to addAll.
         */
        public void setIds(List<Integer> ids) {
            this.ids = ids;
        }
    }

}
