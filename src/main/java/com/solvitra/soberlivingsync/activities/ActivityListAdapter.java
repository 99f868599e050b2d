/*
 * Backs the activity list: each row shows an activity's title, one of five rotating backgrounds,
 * and check boxes filled from the progress counts stored in the local database for the activity's
 * daily or weekly requirement. Tapping the add button records a progress, and swiping a row
 * reveals a delete button that removes the last stored progress. Both actions change the local
 * database first and redraw the list, then call the server through Retrofit, or queue the change
 * in AppHelper's offline lists when there is no network or the call fails. getView stores the
 * row's swipe, daily, weekly and excess views in shared fields before it calls the checkmark
 * methods, which read those fields. A 401 from the server clears the saved preferences and the
 * local tables, then opens the login screen.
 */
package com.solvitra.soberlivingsync.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.soberlivingsync.ApiEndpoints;
import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.DatabaseHandler;
import com.solvitra.soberlivingsync.LoginActivity;
import com.solvitra.soberlivingsync.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Activity List adapter
 */
class ActivityListAdapter extends ArrayAdapter<ActivityModel> {
    private GestureDetector mGestureDetector;
    /**
     * Formats dates as yyyy-MM-dd. These strings are the date keys used to store and count
     * progress in the local database.
     */
    SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat simpleDateFormat;
    LayoutInflater inflater;
    List<ActivityModel> activities;
    Context context;
    TextView dailyLabel;
    TextView weeklyLabel;
    String authToken;
    int clientId;
    LinearLayout dailyLayout;
    LinearLayout weeklyLayout;
    RelativeLayout excessLayout;
    Retrofit retrofit;
    /**
     * Reassigned on every getView call, so it always points at the row being bound. The checkmark
     * methods change this row's swipe state through it.
     */
    SwipeLayout swipeLayout = null;
    Gson gson;
    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * adapter's context here.
     */
    DatabaseHandler dbHandler = new DatabaseHandler(getContext());
    LinearLayout deleteButton;
    public ActivityListAdapter(Context context, int textViewResourceId, List<ActivityModel> activities) {
        super(context, textViewResourceId, activities);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activities = activities;
        this.context = context;
        this.simpleDateFormat = new SimpleDateFormat("EEE MMM dd, yyyy");
        // Matches timestamps such as 2020-01-31T14:05:00+0000, with a numeric zone offset.
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        retrofit = new Retrofit.Builder()
                .baseUrl(AppHelper.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Uses the logged-in user when AppHelper has one. Otherwise it falls back to the saved
        // preferences, which give an empty token and a client id of 0 when nothing was saved.
        authToken = AppHelper.getCurrentUser() == null
                ? context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("auth_token", "")
                : AppHelper.getCurrentUser().getAuth_token();
        clientId = AppHelper.getCurrentUser() == null
                ? context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("client_id", 0)
                : AppHelper.getCurrentUser().getId();
    }

    private void setupGestureDetector() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.i(getClass().getName(), "onDoubleTap");
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                Log.i(getClass().getName(), "onDoubleTapEvent");
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                Log.i(getClass().getName(), "onDown");
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.i(getClass().getName(), "onFling");
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.i(getClass().getName(), "onLongPress");
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.i(getClass().getName(), "onScroll");
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.i(getClass().getName(), "onShowPress");
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.i(getClass().getName(), "onSingleTapConfirmed");
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i(getClass().getName(), "onSingleTapUp");
                return false;
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled. Every view state set below is set in both branches, so a reused
            // row does not keep values from an earlier position.
            convertView = inflater.inflate(R.layout.activity_item_view, parent, false);
        }

        final ActivityModel currentActivity = activities.get(position);

        final ApiEndpoints apiService = retrofit.create(ApiEndpoints.class);

        RelativeLayout bg = convertView.findViewById(R.id.activity_item_background_view);
        // The background cycles through five drawables, so a recycled row gets the right one for
        // its new position.
        setBackground(position, bg);

        // Shared with both checkmark methods, which show or hide it. When the row has both
        // requirements, the weekly method runs last and decides.
        excessLayout = convertView.findViewById(R.id.excessLayout);


        swipeLayout = convertView.findViewById(R.id.swipe_layout);
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false while no detector exists, so SwipeLayout handles the touch itself.
                return mGestureDetector != null && mGestureDetector.onTouchEvent(motionEvent);
            }
        });


        //set show mode.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        //add drag edge.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));

        // A recycled row still holds the listener that an earlier getView added.
        swipeLayout.removeAllSwipeListener();
        // The row turns white while it opens or is open, and purple while it closes or is closed.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout layout) {
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple));
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }

            @Override
            public void onOpen(SwipeLayout layout) {

                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple));
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {


            }
        });

        // Starting value only. Each checkmark method overrides it from the progress count, and if
        // the row has both requirements the weekly method's result wins.
        swipeLayout.setSwipeEnabled(!ActivitiesFragment.notToday);




        deleteButton = convertView.findViewById(R.id.bottom_wrapper);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentActivity is final and captured per row, so the listener deletes progress
                // for the activity bound when the row was last drawn.
                deleteProgress(currentActivity, apiService);
            }
        });

        //setup layouts for daily requirement check marks
        dailyLabel = convertView.findViewById(R.id.dailyLabel);
        dailyLayout = convertView.findViewById(R.id.dailyItemLayout);
        // A recycled row still holds boxes from its earlier position. Without clearing them, the
        // boxes would pile up on every redraw.
        dailyLayout.removeAllViews();

        // A requirement of 0 hides the section entirely, and setupDailyActivityCheckmarks is not
        // called for it.
        if (currentActivity.getDaily_req() == 0) {
            dailyLayout.setVisibility(View.GONE);
            dailyLabel.setVisibility(View.GONE);
        } else {
            dailyLayout.setVisibility(View.VISIBLE);
            dailyLabel.setVisibility(View.VISIBLE);
            setupDailyActivityCheckmarks(currentActivity);
        }

        //setup layouts for weekly requirement check marks
        weeklyLabel = convertView.findViewById(R.id.weeklyLabel);
        weeklyLayout = convertView.findViewById(R.id.weeklyItemLayout);
        // Cleared for the same reason as the daily layout.
        weeklyLayout.removeAllViews();



        if (currentActivity.getWeekly_req() == 0) {
            weeklyLabel.setVisibility(View.GONE);
            weeklyLayout.setVisibility(View.GONE);
        } else {
            weeklyLabel.setVisibility(View.VISIBLE);
            weeklyLayout.setVisibility(View.VISIBLE);
            setupWeeklyActivityCheckmarks(currentActivity);
        }

        //Add in the title
        TextView titleTextView = convertView.findViewById(R.id.activityTitle);
        // Titles of 25 or more characters use the smaller text size. For example, a 30-character
        // title gets activity_item_text_size_sm, and a 10-character title gets the normal size.
        int numChar = currentActivity.getTitle().toCharArray().length;

        if(numChar >= 25) {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.activity_item_text_size_sm));
        } else {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.activity_item_text_size));
        }

        titleTextView.setText(currentActivity.getTitle());

        //Add in click listener for adding progress.
        ImageButton addButton = convertView.findViewById(R.id.addButton);
        // When ActivitiesFragment.notToday is set, the button is disabled and dimmed to 40%
        // opacity.
        if(ActivitiesFragment.notToday) {
            addButton.setEnabled(false);
            addButton.setAlpha(.4f);
        } else {
            addButton.setEnabled(true);
            addButton.setAlpha(1f);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position, not the model. addProgress looks the activity up in
                // AppHelper.getActivities(), so that list must be in the same order as this
                // adapter's list.
                addProgress(position, apiService);
            }
        });

        return convertView;
    }

    /**
     * This adds progress to the activity.
     * The progress is stored in the database right away under a temporary id.
     * If we have an internet connection, we post the progress to the server and update the stored progress
     * with the one returned by the server.
     * If we do not have a connection, the progress is queued to be synced when internet is available.
     * @param position - the position of the activity in the list
     * @param apiService - the api service we can post to
     */
    private void addProgress(int position, ApiEndpoints apiService) {
        // The random id is a temporary local key; the server's record replaces it on a successful
        // post. It can be negative.
        final ActivityModel activity = AppHelper.getActivities().get(position);
        final int id = new Random().nextInt();

        final ActivityProgress progress = new ActivityProgress(id, activity.getId(),  clientId, new Date().toString(),
                dbDateFormat.format(Calendar.getInstance().getTime()));
        // Stored before any network call, so the redraw below already counts the new progress.
        dbHandler.addProgress(progress);
        context.startService(new Intent(context, ActivitiesService.class));

        // getView re-reads the counts from dbHandler, so the check boxes update at once.
        notifyDataSetChanged();

        if(isNetworkConnected()) {
            // Only the activity id and the current time, as an ISO 8601 string, go to the server.
            // The temporary id stays local.
            Call<ActivityProgress> call = apiService.postProgress(authToken, activity.getId(), ISO8601Utils.format(new Date()));
            call.enqueue(new Callback<ActivityProgress>() {
                @Override
                public void onResponse(Call<ActivityProgress> call, final Response<ActivityProgress> response) {
                    // Clears every saved preference and local table, then opens the login screen.
                    // The body check below still runs afterwards.
                    if (response.code() == 401) {
                        SharedPreferences prefs;
                        prefs = getContext().getSharedPreferences(
                                "preferences", Context.MODE_PRIVATE);

                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.clear();
                        prefEditor.apply();
                        dbHandler.deleteTables();
                        getContext().startActivity(new Intent(getContext(), LoginActivity.class));
                    }
                    if (response.body() != null) {
                        // Replaces the row stored under the temporary id with the server's
                        // version.
                        dbHandler.updateProgress(response.body(), id);
                        Toast.makeText(getContext(), "Progress Added", Toast.LENGTH_LONG).show();
                    } else {
                        // Any other code with an empty body is only logged; the local progress
                        // stays under its temporary id.
                        Log.d("Body", "Null");
                        Log.d("Response Code", "" + response.code());
                    }
                }

                @Override
                public void onFailure(Call<ActivityProgress> call, final Throwable t) {
                    // The progress stays under its temporary id and is queued for the next sync, as
                    // when offline.
                    Log.d("Progress", "Failed");
                    AppHelper.getOfflineProgressAdd().add(progress);
                }
            });

        } else {
            // Offline, the toast appears at once and the progress waits in AppHelper's offline add
            // list.
            Toast.makeText(getContext(), "Progress Added", Toast.LENGTH_LONG).show();
            AppHelper.getOfflineProgressAdd().add(progress);
        }
    }

    /**
     * This method deletes progress.
     * The most recent progress of the given activity is deleted from the database first.
     * If we have internet connection we then send a delete request to the server.
     * If we do not have internet connection the progress id and its activity are queued
     * to be deleted the next time we get internet connection.
     * @param currentActivity - The activity we want to delete the progress for
     * @param apiService - The service to make requests with
     */
    private void deleteProgress(ActivityModel currentActivity, ApiEndpoints apiService) {
        List<Integer> progressIds = new ArrayList<Integer>();

        // Copied into a fresh list, so the database handler's list is not changed.
        progressIds.addAll(dbHandler.getProgresses(clientId, currentActivity.getId()));

        // When the activity has no stored progress, nothing happens and no toast is shown.
        if(progressIds.size() > 0) {
            // Takes the last id in the order the database handler returns them.
            final int idToDel = progressIds.get(progressIds.size() - 1);
            // Removed locally before the server call, so the redraw below shows one fewer
            // completed box.
            dbHandler.deleteProgress(currentActivity.getId(), idToDel);

            notifyDataSetChanged();

            if(isNetworkConnected()) {
                Call<Void> call = apiService.deleteProgress(authToken, currentActivity.getId(), idToDel);

                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, final Response<Void> response) {
                        Log.d("DELRESP", "" + response.code());
                        // Codes other than 200, 404 and 401 are only logged. The local row is
                        // already gone in every case.
                        switch (response.code()) {
                            case 200:
                                Toast.makeText(getContext(), "Progress Removed", Toast.LENGTH_LONG).show();
                                break;
                            case 404:
                                Toast.makeText(getContext(), "Progress not found", Toast.LENGTH_LONG).show();
                                break;
                            // Same handling as a 401 when adding progress: clears saved
                            // preferences and local tables, then opens the login screen.
                            case 401:
                                SharedPreferences prefs;
                                prefs = getContext().getSharedPreferences(
                                        "preferences", Context.MODE_PRIVATE);

                                SharedPreferences.Editor prefEditor = prefs.edit();
                                prefEditor.clear();
                                prefEditor.apply();
                                dbHandler.deleteTables();
                                getContext().startActivity(new Intent(getContext(), LoginActivity.class));

                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, final Throwable t) {

                        Log.d("DEL FAIL", t.getMessage());
                        // On a failed request, the user is told it failed, but the local delete is
                        // kept and the id is queued.
                        Toast.makeText(getContext(), "Failed to remove progress", Toast.LENGTH_LONG).show();
                        // Queued for the next sync, as when offline.
                        AppHelper.getOfflineProgressDel().add(idToDel);
                        // The map keeps each queued progress id paired with its activity id, for
                        // the delete request sent on a later sync.
                        AppHelper.getOfflineProgressMap().put(idToDel, currentActivity.getId());
                    }
                });
            } else {
                // Offline, the removal is reported at once and the id and its activity are queued
                // for a later sync.
                Toast.makeText(getContext(), "Progress Removed", Toast.LENGTH_LONG).show();
                AppHelper.getOfflineProgressDel().add(idToDel);
                AppHelper.getOfflineProgressMap().put(idToDel, currentActivity.getId());
            }
        }
    }

    /**
     * This is used to set the background images of activity items in the activity list
     */
    private void setBackground(int position, View view) {
        // Example: position 7 gives 7 % 5 = 2, so the row gets activity_item_background_3.
        switch (position % 5) {
            case 0:
                view.setBackgroundResource(R.drawable.activity_item_background);
                break;
            case 1:
                view.setBackgroundResource(R.drawable.activity_item_background_2);
                break;
            case 2:
                view.setBackgroundResource(R.drawable.activity_item_background_3);
                break;
            case 3:
                view.setBackgroundResource(R.drawable.activity_item_background_4);
                break;
            case 4:
                view.setBackgroundResource(R.drawable.activity_item_background_5);
                break;

        }
    }

    /**
     * For daily requirements, this adds one box per required completion, showing as many of them
     * as completed as there are progresses on the shown day.
     * If the progresses exceed the requirement, the total count is shown.
     */
    private void setupDailyActivityCheckmarks(ActivityModel currentActivity) {
        // Counts only the progresses stored for the date ActivitiesFragment.dateShowing.
        final int numProgresses = dbHandler.getProgressCount(clientId, currentActivity.getId(),
                dbDateFormat.format(ActivitiesFragment.dateShowing));
        int progressToDraw = numProgresses;
        // Negative or zero while the requirement is not exceeded.
        int excessProgress = progressToDraw - currentActivity.getDaily_req();


        // Swiping is allowed only when there is at least one progress to delete and
        // ActivitiesFragment.notToday is not set.
        swipeLayout.setSwipeEnabled(!(progressToDraw == 0) && !ActivitiesFragment.notToday);

        // progressToDraw drops by one for each box, so the first numProgresses boxes are drawn as
        // completed. Example: daily_req 3 with 1 progress draws one completed box and two empty
        // ones.
        for (int i = 0; i < currentActivity.getDaily_req(); i++) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View dailyBox = inflater.inflate(R.layout.progress_background,
                    dailyLayout, false);
            if(progressToDraw > 0) {
                View inflatedLayout = LayoutInflater.from(context).inflate(R.layout.completed_progress, null, false);
                dailyLayout.addView(inflatedLayout);
            } else {
                dailyLayout.addView(dailyBox);
            }

            progressToDraw--;

        }
        // Example: daily_req 3 with 5 progresses draws three completed boxes; excess is 2, so the
        // count label shows 5.
        if(excessProgress > 0) {
            excessLayout.setVisibility(View.VISIBLE);
            TextView countView = excessLayout.findViewById(R.id.excessCount);
            countView.setText(String.valueOf(numProgresses));

        } else {
            excessLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For weekly requirements, this adds one box per required completion, showing as many of them
     * as completed as there are progresses from Monday up to the shown day.
     * If the progresses exceed the requirement, the total count is shown.
     */
    private void setupWeeklyActivityCheckmarks(ActivityModel currentActivity) {
        String currentEndOfWeek = dbDateFormat.format(ActivitiesFragment.dateShowing);
        // Counts the progresses dated from AppHelper.getMonday() up to the shown date.
        int numProgresses = dbHandler.getProgressCount(clientId, currentActivity.getId(), AppHelper.getMonday(), currentEndOfWeek);
        int progressToDraw = numProgresses;
        int excessProgress = progressToDraw - currentActivity.getWeekly_req();


        // Same rule as for daily rows, based on the week's count.
        swipeLayout.setSwipeEnabled(!(progressToDraw == 0) && !ActivitiesFragment.notToday);

        // Same filling rule as the daily boxes. Example: weekly_req 4 with 2 progresses draws two
        // completed boxes and two empty ones.
        for (int i = 0; i < currentActivity.getWeekly_req(); i++) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View weeklyBox = inflater.inflate(R.layout.progress_background,
                    weeklyLayout, false);
            if(progressToDraw > 0) {
                View inflatedLayout = inflater.inflate(R.layout.completed_progress, null, false);
                weeklyLayout.addView(inflatedLayout);
            } else {
                weeklyLayout.addView(weeklyBox);
            }
            progressToDraw--;
        }

        // Example: weekly_req 2 with 3 progresses gives an excess of 1, so the label shows 3.
        if(excessProgress > 0) {
            excessLayout.setVisibility(View.VISIBLE);
            TextView countView = excessLayout.findViewById(R.id.excessCount);
            countView.setText(String.valueOf(numProgresses));
        } else {
            excessLayout.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public ActivityModel getItem(int position) {
        return (super.getItem(position));
    }

    /**
     * Clears current elements from activities and adds the new elements that have a title.  Notifies data change afterwards.
     */
    public void loadActivities(List<ActivityModel> activities) {
        // Clears the adapter's own list first.
        this.activities.clear();
        List<ActivityModel> deleteThese = new ArrayList<ActivityModel>();

        // Untitled entries are collected first and removed afterwards, because removing them
        // during the for-each loop would throw ConcurrentModificationException. The removal also
        // changes the caller's list.
        for(ActivityModel activity: activities) {
            if(activity.getTitle() == null) {
                deleteThese.add(activity);
            }
        }

        for(ActivityModel activity: deleteThese) {
            activities.remove(activity);
        }

        this.activities.addAll(activities);
        // Redraws every row from the new list.
        notifyDataSetChanged();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    // Reports a connection whenever the system has an active network, without contacting the
    // server.
    return cm.getActiveNetworkInfo() != null;
}

}
