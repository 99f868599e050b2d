/*
 * Sends locally queued progress deletions to the server. Each handled intent builds a database
 * handler, a Gson-backed Retrofit client and the auth token. It then calls removeProgress for each
 * progress id in AppHelper's offline delete queue, taking the activity id from the offline
 * progress map, and empties the queue. The DELETE requests run asynchronously. A 401 reply clears
 * the preferences and local tables and opens the login screen, a failed request puts its id back
 * in the queue, and any other reply code is only logged.
 */
package com.solvitra.soberlivingsync.activities;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvitra.soberlivingsync.ApiEndpoints;
import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.DatabaseHandler;
import com.solvitra.soberlivingsync.LoginActivity;

import java.text.SimpleDateFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DeleteProgressService extends IntentService {
    /**
     * These fields are filled in onHandleIntent and read by the callbacks of removeProgress, so
     * the setup must run before any request is sent.
     */
    private DatabaseHandler dbHandler;
    private Retrofit retrofit;
    private ApiEndpoints apiService;
    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String authToken;
    private Gson gson;
    private SharedPreferences.Editor prefEditor;
    private SharedPreferences preferences;

    public DeleteProgressService() {
        super("ActivitiesService");
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d("Start", "Delete Service");
        dbHandler = new DatabaseHandler(getApplicationContext());
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        retrofit = new Retrofit.Builder()
                .baseUrl(AppHelper.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        apiService = retrofit.create(ApiEndpoints.class);
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        prefEditor = preferences.edit();

        // With no current user held, the chained call throws NullPointerException and the token
        // stored under "auth_token" is used, or an empty string if none was stored.
        try{
            authToken = AppHelper.getCurrentUser().getAuth_token();
        }catch(NullPointerException e){
            authToken = preferences.getString("auth_token", "");
        }

        for (int id : AppHelper.getOfflineProgressDel()) {
                // Each queued progress id is looked up in the map to find the activity id it
                // belongs to, so the map must hold an entry for every id in the queue.
                removeProgress(AppHelper.getOfflineProgressMap().get(id), id);
        }
        // The requests are only enqueued at this point, so the queue is emptied before any reply
        // arrives; failures re-add their ids later through onFailure.
        AppHelper.getOfflineProgressDel().clear();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY keeps the system from restarting the service after its process is
        // killed, unless a new intent arrives.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d("Destroyed", "Activity Service");
    }


    /**
     * Asks the server to delete the given progress entry of the activity.
     * An unauthorized response clears the session and opens the login screen.
     *
     * @param activityId The activity the progress belongs to
     * @param idToDel    The progress id to delete
     */
    public void removeProgress(int activityId, final int idToDel) {
        Call<Void> call = apiService.deleteProgress(authToken, activityId, idToDel);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("DELRESP", "" + response.code());
                // Only 401 acts; every other code, success included, ends after the log line
                // above.
                switch(response.code()){
                    case 401:
                        prefEditor.clear();
                        prefEditor.apply();
                        dbHandler.deleteTables();
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        // NEW_TASK is needed because the login activity is launched from a service
                        // context rather than an activity.
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(loginIntent);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("DEL FAIL", t.getMessage());
                // Queued again for the next sync; the map still holds its activity id.
                AppHelper.getOfflineProgressDel().add(idToDel);
            }
        });
    }
}
