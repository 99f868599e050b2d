/*
 * Shows a client's activities for one day, with the current week's activities added, along with a
 * date switcher, a mood (emoji) strip, a background that follows the time of day, and a logout
 * menu item. onCreate builds the Retrofit client and schedules a repeating alarm that starts
 * ActivitiesService with a result receiver. Each result the service sends lands in
 * onReceiveResult, which rereads the local database for the displayed day. onCreateView fixes the
 * client id and today's date, and onActivityCreated then wires the views, the adapter and the
 * listeners, because it needs the inflated view. Logout wipes local state and opens LoginActivity.
 */
package com.solvitra.soberlivingsync.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvitra.soberlivingsync.ApiEndpoints;
import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.DatabaseHandler;
import com.solvitra.soberlivingsync.LoginActivity;
import com.solvitra.soberlivingsync.R;
import com.solvitra.soberlivingsync.User;
import com.solvitra.soberlivingsync.receivers.MyResultReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ActivitiesFragment extends Fragment implements MyResultReceiver.Receiver{

    private final int NUMBER_OF_EMOJIS = 20;
    /**
     * Upper bound for the numeric tags searched in onActivityCreated: tags "0" to "25" are tried,
     * and any tag with no matching view is skipped.
     */
    private final int NUMBER_OF_TOTAL_EMOJIS = 26;
    private DatabaseHandler dbHandler;
    private List<ActivityModel> activities;
    private Date displayedDate;
    /**
     * True while the displayed day differs from today; reloadActivities hides the mood strip when
     * it is set. It is public and static, so it can be read without an instance.
     */
    public static boolean notToday;
    /**
     * Set to displayedDate wherever displayedDate changes, as a static copy.
     */
    public static Date dateShowing;
    private Intent activityServiceIntent;
    /**
     * The same object is kept for both scheduling and cancelling, because AlarmManager.cancel
     * matches alarms by an equal PendingIntent.
     */
    private PendingIntent activityServicePintent;
    private TextView currentDateTextView;
    private TextView programDay;
    private Animation moodAnim;
    private HorizontalScrollView moods;
    private RelativeLayout moodParent;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Formats a date without its time, so two formatted strings are equal exactly when both dates
     * fall on the same calendar day; it is also the key passed to database queries.
     */
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Gives the hour without a leading zero, from 0 to 23, so split(":")[0] in changeBackground is
     * the hour; for example, 7:05:00 gives 7.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
    private ImageButton nextDateButton;
    private ImageButton previousDateButton;
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;
    private ProgressBar progress;
    private AlarmManager alarmManager;
    private List<Integer> activityIds;
    private Gson gson;
    private Retrofit retrofit;
    private MyResultReceiver receiver;
    private ListView activitiesListView;
    private ActivityListAdapter activityListAdapter;
    /**
     * Taken from the in-memory user, otherwise from the saved client_id, and 0 when neither
     * exists.
     */
    private int clientId;
    /** The application's, so that a logout answered after the fragment is gone still completes. */
    private Context context;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);

        preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        context = getActivity().getApplicationContext();
        prefEditor = preferences.edit();
        clientId = AppHelper.getCurrentUser()== null?preferences.getInt("client_id",0): AppHelper.getCurrentUser().getId();

        simpleDateFormat = new SimpleDateFormat("EEEE MMM dd, yyyy");
        displayedDate = new Date();
        // Each new view starts on today; the static copies and AppHelper's current date are reset
        // to this moment, which later serves as "today" when notToday is computed.
        notToday = false;
        dateShowing = displayedDate;
        AppHelper.setCurrentDate(displayedDate);
        Log.d("CUS",""+AppHelper.getCurrentUser());
        return inflater.inflate(R.layout.fragment_activities,container,false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already in the menu, so only the logout item remains.
        menu.clear();
        inflater.inflate(R.menu.menu_logout,menu);
        MenuItem item = menu.findItem(R.id.option_logout);
        // The item has an action view, so clicks are handled by a listener on that view.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage("Are you sure you want to Logout?");
                dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // retrofit was built in onCreate, which runs before the options menu is
                        // created.
                        ApiEndpoints apiService =
                                retrofit.create(ApiEndpoints.class);
                        // Without a user in memory (after a restart) the saved token is sent.
                        Call<User> call = apiService.logoutUser(AppHelper.getCurrentUser() == null
                                ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token());
                        call.enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, Response<User> response) {
                                // The HTTP code is passed on so that only 200 shows the success
                                // toast; the local logout runs in every case.
                                logout(response.code(),response.message());
                            }

                            // On network failure the local session is wiped all the same.
                            @Override
                            public void onFailure(Call<User> call, Throwable t) {
                                logout(0, t.getMessage());
                            }
                        });
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Clears the local session whatever the server answered. The four birthday and sober-date keys
     * are read first and written back after the clear, so they survive logout; the first commit
     * applies the clear before they are put back. Next the tables are deleted, the service is
     * stopped and the alarm is cancelled so it stops restarting the service, and finally
     * LoginActivity opens.
     */
    private void logout(int code, String message) {
        String birthdaySeen = preferences.getString("birthdaySeen", "");
        String birthdaySent = preferences.getString("birthdaySent", "");
        String soberDateSeen = preferences.getString("soberDateSeen", "");
        String soberDateSent = preferences.getString("soberDateSent", "");
        prefEditor.clear();
        prefEditor.commit();
        prefEditor.putString("birthdaySeen", birthdaySeen);
        prefEditor.putString("birthdaySent", birthdaySent);
        prefEditor.putString("soberDateSeen", soberDateSeen);
        prefEditor.putString("soberDateSent", soberDateSent);
        prefEditor.commit();
        AppHelper.LAST_ACTIVITIES_LOAD = "";
        int rowsDel = dbHandler.deleteTables();
        context.stopService(activityServiceIntent);
        alarmManager.cancel(activityServicePintent);
        Log.d("RowsDel",""+rowsDel);
        if(code == 200){
            Toast.makeText(context,"Logged Out", Toast.LENGTH_LONG).show();
        }

        else {
            Toast.makeText(context,"Logout Error Occurred", Toast.LENGTH_LONG).show();
            Log.d("LOGOUT ERR CODE",""+code);
            Log.d("LOGOUT ERR BODY",""+message);
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an Activity.
        context.startActivity(new Intent(context,LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        changeBackground(view);

    }

    /**
     * Picks a drawable by hour: 19–23 and 0–5 give evening, 6–11 morning, and 12–18 afternoon. For
     * example, 18 gives afternoon and 19 gives evening. Since the hour is 0–23, exactly one branch
     * runs.
     */
    private void changeBackground(View view) {
        int hour = Integer.parseInt(timeFormat.format(new Date()).split(":")[0]);
        RelativeLayout background = view.findViewById(R.id.activitiesConstraintLayout);
        if ((hour >= 19 && hour <= 24) || (hour >= 0 && hour < 6)) {
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_evening));

        }
        if (hour >= 6 && hour < 12) {
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_morning));

        }
        if (hour >= 12 && hour < 19) {
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_afternoon));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While no mood is chosen, the strip slides in again on every resume and is scrolled to
        // its left end; the zero-delay post queues the scroll to run after this call returns.
        if(AppHelper.getSelectedEmoji() == null){
            moodParent.startAnimation(moodAnim);
            moods.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moods.fullScroll(View.FOCUS_LEFT);
                }
            },0);
        }
        // getView() can return null, and changeBackground then throws on findViewById; that case
        // is only logged.
        try{
            changeBackground(getView());
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // JSON dates use a numeric zone offset after the seconds, such as -0500.
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        retrofit = new Retrofit.Builder()
                .baseUrl(AppHelper.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        dbHandler = new DatabaseHandler(getActivity().getBaseContext());
        // The Handler is created on the main thread, so results from the service are delivered
        // there, where onReceiveResult updates views.
        receiver  = new MyResultReceiver(new Handler());
        receiver.setReceiver(this);
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        activities = new ArrayList<>();
        activityIds = new ArrayList<>();
        activityServiceIntent = new Intent(getActivity(),ActivitiesService.class);
        AppHelper.setReceiver(receiver);
        // The receiver travels in the intent as a Parcelable extra, which lets the service report
        // back; the same receiver is also stored in AppHelper.
        activityServiceIntent.putExtra("receiverTag",receiver);
        // Uses request code 0 and no flags; the resulting PendingIntent is also stored in
        // AppHelper.
        activityServicePintent = PendingIntent.getService(getActivity(), 0, activityServiceIntent, 0);
        AppHelper.setActivityPintent(activityServicePintent);
        // The first start is 5 * 1000 ms from now, then every 60000 ms (one minute), waking the
        // device each time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5*1000, 60000, activityServicePintent );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the repeating service start once the view is gone.
        alarmManager.cancel(activityServicePintent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list holds today's activities plus those between AppHelper's Monday and end of week;
        // sortActivities then drops untitled entries and sorts the rest by title.
        activities = dbHandler.getActivities(clientId,dbDateFormat.format(new Date()));
        activities.addAll(dbHandler.getWeeklyActivities(clientId,AppHelper.getMonday(),AppHelper.getEndOfWeek()));
        Log.d("Current Activities",""+activities);
        sortActivities(activities);
        // Must exist before onResume, which starts it; onActivityCreated runs first.
        moodAnim =  createAnimation();

        moods = getView().findViewById(R.id.moodView);
        moodParent = getView().findViewById(R.id.moodParentLayout);

        if(AppHelper.getSelectedEmoji() == null){
            moodParent.startAnimation(moodAnim);
        }
        else{
            // The 100 ms delay gives the strip time to lay out before scrollToSelectedView reads
            // view positions.
            moods.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToSelectedView();
                }
            },100);
        }
        List<View> emojis = new ArrayList<>();

        // Mood views are found by string tags; the one whose tag equals the saved selection's tag
        // gets the selected background, and every view found is handed to AppHelper.
        for(int i =0 ; i<NUMBER_OF_TOTAL_EMOJIS; i++){
            View v = getView().findViewWithTag(String.valueOf(i));
            if(v != null){
                emojis.add(v);
                if(AppHelper.getSelectedEmoji()!= null && v.getTag().equals(AppHelper.getSelectedEmoji().getTag())){
                    v.setBackgroundResource(R.drawable.mood_selected);
                }
            }
        }
        AppHelper.setEmojis(emojis);
        // Tapping the program day or the date text jumps straight to today, without the
        // program-range check that the arrow buttons apply.
        View.OnClickListener currentDayListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayedDate = new Date();
                notToday = false;
                dateShowing = displayedDate;
                currentDateTextView.setText(simpleDateFormat.format(displayedDate));
                programDay.setText(AppHelper.getProgramDay(displayedDate,true,getActivity()));
                reloadActivities(dbDateFormat.format(displayedDate));
            }
        };
        programDay = getView().findViewById(R.id.solviTraDays);
        programDay.setTypeface(null, Typeface.BOLD);
        programDay.setText(AppHelper.getProgramDay(displayedDate,true,getActivity()));
        programDay.setOnClickListener(currentDayListener);

        currentDateTextView = getView().findViewById(R.id.currentDate);
        currentDateTextView.setText(simpleDateFormat.format(displayedDate));
        currentDateTextView.setOnClickListener(currentDayListener);

        nextDateButton = getView().findViewById(R.id.nextDateButton);
        previousDateButton = getView().findViewById(R.id.previousDateButton);
        nextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextDay();
            }
        });

        previousDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPreviousDay();
            }
        });

        progress = getView().findViewById(R.id.progress);
        activitiesListView = getView().findViewById(R.id.activityListView);
        AppHelper.setActivities(activities);
        activityListAdapter = new ActivityListAdapter(getActivity().getApplicationContext(),R.layout.activity_item_view,activities);
        activitiesListView.setAdapter(activityListAdapter);

        // Only the very first load shows the spinner; showLoadingIcon saves the flag as false, so
        // later loads use the empty view instead.
        boolean isFirstRun = preferences.getBoolean("activitiesFirstRun",true);
        showLoadingIcon(isFirstRun);
    }

    // True when the date lies outside the client's program period or the start date can't be read.
    private boolean cantSwitchDates(Date date){
        // With a length of 30, days 0 to 29 after the start pass. Day 30 passes only at exactly
        // midnight, because the end bound is midnight and the checked date carries the time of
        // day. An empty or unparseable start date throws ParseException and returns true.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date programStart;
        try {
            String programStrt = AppHelper.getCurrentUser() == null ? preferences.getString("program_start", "") : AppHelper.getCurrentUser().getProgram_start();
            // Only the part before 'T' is parsed, so both a full timestamp and a plain day string
            // work.
            programStart = sdf.parse(programStrt.split("T")[0]);
            // With the default length of 0, the window shrinks to the start instant itself.
            int programLength = AppHelper.getCurrentUser() == null ? preferences.getInt("program_length", 0) : AppHelper.getCurrentUser().getProgram_length();
            Calendar cal = Calendar.getInstance();
            cal.setTime(programStart);
            cal.add(Calendar.DAY_OF_MONTH, programLength);

            if(date.before(programStart) || date.after(cal.getTime())){
                return true;
            }

        } catch (ParseException e1) {
            e1.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Moves back one day. If the target falls outside the program, nothing changes at all.
     * notToday compares day keys with AppHelper's current date, which was set when the view was
     * created.
     */
    private void loadPreviousDay() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(displayedDate);
        cal.add(Calendar.DATE,-1);
        if(cantSwitchDates(cal.getTime())){
            return;
        }
        displayedDate = cal.getTime();
        dateShowing = displayedDate;
        notToday = !dbDateFormat.format(displayedDate).equals(dbDateFormat.format(AppHelper.getCurrentDate()));
        // Stops a running slide-in before reloadActivities may hide the strip.
        moodAnim.cancel();
        currentDateTextView.setText(simpleDateFormat.format(cal.getTime()));
        programDay.setText(AppHelper.getProgramDay(displayedDate,true,getActivity()));
        reloadActivities(dbDateFormat.format(displayedDate));
    }

    /**
     * Same as loadPreviousDay but one day forward, with the same range check and the same state
     * updates.
     */
    private void loadNextDay() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(displayedDate);
        cal.add(Calendar.DATE, 1);
        if(cantSwitchDates(cal.getTime())){
           return;
        }
        displayedDate = cal.getTime();
        dateShowing = displayedDate;
        notToday = !dbDateFormat.format(displayedDate).equals(dbDateFormat.format(AppHelper.getCurrentDate()));
        moodAnim.cancel();
        currentDateTextView.setText(simpleDateFormat.format(cal.getTime()));
        programDay.setText(AppHelper.getProgramDay(displayedDate,true,getActivity()));
        reloadActivities(dbDateFormat.format(displayedDate));
    }

    /**
     * Shows the mood strip only on today, sliding it in if no mood is chosen, or otherwise
     * centring the chosen one. The day part of the list comes from the date argument, but the
     * weekly part always uses AppHelper's Monday and end of week.
     */
    private void reloadActivities(String date) {
        if(notToday){
            moodParent.setVisibility(View.GONE);
        }
        else {
            moodParent.setVisibility(View.VISIBLE);
            if(AppHelper.getSelectedEmoji() == null ){
                moodParent.startAnimation(moodAnim);
            }
            else{
                moods.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToSelectedView();
                    }
                });
            }
        }

        activities.clear();
        // getActivities returns a new list, which replaces the field; the adapter only sees it
        // through loadActivities.
        activities = dbHandler.getActivities(clientId,date);
        activities.addAll(dbHandler.getWeeklyActivities(clientId, AppHelper.getMonday(), AppHelper.getEndOfWeek()));
        sortActivities(activities);
        activityListAdapter.loadActivities(activities);
    }

    /**
     * Called for each result the service sends, without reading resultCode or resultData. It hides
     * the first-run spinner, shows the list, and reloads the list for displayedDate.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.d("RESULT","RECEIVED");
        if(progress.getVisibility() == View.VISIBLE){
            progress.setVisibility(View.GONE);
            activitiesListView.setVisibility(View.VISIBLE);
        }
        activities.clear();
        activities = dbHandler.getActivities(clientId,dbDateFormat.format(displayedDate));
        activities.addAll(dbHandler.getWeeklyActivities(clientId, AppHelper.getMonday(), AppHelper.getEndOfWeek()));
        sortActivities(activities);
        activityListAdapter.loadActivities(activities);
    }

    /**
     * Centres the selected emoji's parent in the strip using x = (left + right − width) / 2. For
     * example, a parent at 300–400 in a 500-wide strip gives (700 − 500) / 2 = 100, which puts its
     * centre, 350, at the strip's middle, 250.
     */
    private void scrollToSelectedView(){
        View view = (View)AppHelper.getSelectedEmoji().getParent();
        int vLeft= view.getLeft();
        int vRight= view.getRight();
        int sWidth = moods.getWidth();
        moods.smoothScrollTo(((vLeft+vRight) - sWidth)/2,0);
    }

    /**
     * On first run the list is hidden and the spinner appears after 250 ms, and onReceiveResult
     * hides it again when data arrives. Otherwise the list gets the empty view shown when it has
     * no items.
     */
    private void showLoadingIcon(boolean isFirstRun) {
        if(isFirstRun){
            activitiesListView.setVisibility(View.INVISIBLE);
            progress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.VISIBLE);
                }
            },250);
            prefEditor.putBoolean("activitiesFirstRun",false);
            prefEditor.commit();
        }
        else{
            View emptyView = getView().findViewById(R.id.empty_view);
            activitiesListView.setEmptyView(emptyView);
        }
    }

    @NonNull
    private TranslateAnimation createAnimation() {
        // Slides in from one full screen width to the right (the system display width in pixels)
        // over 1250 ms; the interpolator pulls back first, then overshoots before settling.
        TranslateAnimation translation = new TranslateAnimation(Resources.getSystem().getDisplayMetrics().widthPixels, 0, 0, 0);
        translation.setDuration(1250);
        translation.setInterpolator(new AnticipateOvershootInterpolator());
        return translation;
    }

    /**
     * Changes the given list in place. Untitled entries are collected first and removed
     * afterwards, since removing during the for-each would throw ConcurrentModificationException.
     * Sorting uses String.compareTo, which is case-sensitive, so "Zumba" comes before "art".
     */
    public void sortActivities(List<ActivityModel> activities){
        List<ActivityModel> deleteThese = new ArrayList<>();
        for(ActivityModel a : activities){
            if(a.getTitle() == null){
                deleteThese.add(a);
            }
        }
        for(ActivityModel a: deleteThese){
            activities.remove(a);
        }
        Collections.sort(activities, new Comparator<ActivityModel>() {
            @Override
            public int compare(ActivityModel o1, ActivityModel o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
    }
}
