/*
 * Sends locally queued activity-progress additions to the server. Each handled intent builds a
 * database handler, a Gson-backed Retrofit client and the auth token. It then calls addProgress
 * for every entry in the offline add queue that AppHelper holds, and empties that queue.
 * addProgress only enqueues an asynchronous POST. Its callback stores the returned record locally,
 * resets the session on a 401, or puts the entry back in the queue when the request fails.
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
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.soberlivingsync.ApiEndpoints;
import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.DatabaseHandler;
import com.solvitra.soberlivingsync.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AddProgressService extends IntentService {
    /**
     * These fields are set afresh in onHandleIntent and read later by the request callbacks, so
     * addProgress depends on onHandleIntent having set them first.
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

    public AddProgressService() {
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
        Log.d("Start", "Add Service");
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

        // If no current user is held, the chained call throws NullPointerException and the token
        // saved under "auth_token" is used instead, or an empty string if none was saved.
        try{
            authToken = AppHelper.getCurrentUser().getAuth_token();
        }catch(NullPointerException e){
            authToken = preferences.getString("auth_token", "");
        }

        for (ActivityProgress p : AppHelper.getOfflineProgressAdd()) {
            addProgress(p.getActivity_id(), p.getId());
        }
        // The calls above are only enqueued, so the queue is emptied before their results arrive;
        // failed requests re-add their entries later through onFailure.
        AppHelper.getOfflineProgressAdd().clear();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY keeps the system from restarting the service after its process is
        // killed, unless a new intent is sent.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d("Destroyed", "Activity Service");
    }

    /**
     * Posts to the server that the activity has been completed.
     * On success the returned progress is stored locally under the given id;
     * an unauthorized response clears the session and opens the login screen.
     *
     * @param activityId The activity that was completed
     * @param id         The local progress id
     */
    public void addProgress(final int activityId, final int id) {
        // The completion time sent is the current moment, formatted in UTC by Gson's ISO 8601
        // helper.
        Call<ActivityProgress> call = apiService.postProgress(authToken, activityId, ISO8601Utils.format(new Date()));
        call.enqueue(new Callback<ActivityProgress>() {
            @Override
            public void onResponse(Call<ActivityProgress> call, Response<ActivityProgress> response) {
                // An unauthorized reply wipes every stored preference and the local tables.
                // NEW_TASK is needed because the login activity is started from a service context
                // rather than an activity.
                if(response.code()==401){
                    prefEditor.clear();
                    prefEditor.apply();
                    dbHandler.deleteTables();
                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(loginIntent);
                }
                // Retrofit leaves the body null for non-2xx codes, so a 401 also reaches the
                // logging branch below.
                if (response.body() != null) {
                    dbHandler.updateProgress(response.body(), id);
                } else {
                    Log.d("Body", "Null");
                    Log.d("Response Code", response.code() + "");
                }
            }

            @Override
            public void onFailure(Call<ActivityProgress> call, Throwable t) {
                Log.d("Progress", "Failed Add");
                // Queued again for the next sync; the queue reads only the two ids.
                AppHelper.getOfflineProgressAdd().add(new ActivityProgress(id, activityId, 0, null, null));
            }
        });

    }

}
