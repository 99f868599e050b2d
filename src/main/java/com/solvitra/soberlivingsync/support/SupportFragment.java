/*
 * Shows the support screen: sober-day and program-day counters, a dotted dividing line sized to
 * the screen, and a list of support contacts. onCreate builds the DatabaseHandler, and
 * onViewCreated reads the contacts from it, sorts them by their order value and hands them to
 * SupportListAdapter. onCreateView asks for CALL_PHONE permission when it is missing, so that the
 * adapter's call buttons can work. The background image is picked by hour of day, both when the
 * view is created and on every resume.
 */
package com.solvitra.soberlivingsync.support;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.DatabaseHandler;
import com.solvitra.soberlivingsync.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SupportFragment extends Fragment{

    private DatabaseHandler dbHandler;
    private TextView soberDaysView;
    private TextView aftercareDaysView;
    private ListView supportListView;
    private LinearLayout lineWidth;
    /**
     * "H" gives the hour 0 to 23 in the default time zone. changeBackground reads only this first
     * field.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      Bundle savedInstanceState) {

        // Check for permission to place phone calls
        if (   (ActivityCompat.checkSelfPermission(getActivity().getBaseContext(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED)
                )
        {
            // The request is asynchronous and does not hold up inflation. Until permission is
            // granted, call attempts from the list throw a SecurityException that
            // SupportListAdapter catches.
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE},
                    400);
        }

        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView and onViewCreated, so the handler already exists when
        // onViewCreated loads the contacts.
        dbHandler = new DatabaseHandler(getActivity().getBaseContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        changeBackground(view);

        // Copying into a new ArrayList lets sortContacts reorder this list without reordering the
        // list getSupportNetwork returned.
        List<SupportContact> contacts = new ArrayList<>();
        contacts.addAll(dbHandler.getSupportNetwork());
        sortContacts(contacts);

        Date today = new Date();

        soberDaysView = view.findViewById(R.id.soberDaysView);
        soberDaysView.setText(AppHelper.getSoberDate(today, getActivity()));

        aftercareDaysView = view.findViewById(R.id.aftercareDaysView);
        aftercareDaysView.setText(AppHelper.getProgramDay(today, false, getActivity()));

        ImageView dividingLine = view.findViewById(R.id.dividingLine);
        dividingLine.getLayoutParams().width = getDividingLineWidth();

        supportListView = view.findViewById(R.id.supportListView);
        // An application context is passed here, which is why the adapter adds
        // FLAG_ACTIVITY_NEW_TASK to every activity it starts.
        supportListView.setAdapter(new SupportListAdapter(getActivity().getApplicationContext(),
                                                       R.layout.support_item_view,
                                                       contacts));
    }

    @Override
    public void onResume() {

        super.onResume();

        // getView() is null when no view exists, and changeBackground then throws a
        // NullPointerException that is logged here. Re-running on resume changes the background
        // when the screen comes back after the hour has moved into another range.
        try {

            changeBackground(getView());

        }
        catch (NullPointerException e) {

            e.printStackTrace();

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    private void sortContacts(List<SupportContact> contacts){

        // Sorts ascending by getOrder. Collections.sort is stable, so contacts with equal order
        // keep the order the database gave them. SupportListAdapter matches list positions against
        // order minus one.
        Collections.sort(contacts, new Comparator<SupportContact>() {
            @Override
            public int compare(SupportContact o1, SupportContact o2) {

                return (o1.getOrder() < o2.getOrder() ? -1 :
                        (o1.getOrder() > o2.getOrder() ? 1 : 0));

            }
        });

    }

    @SuppressWarnings("deprecation")
    private int getDividingLineWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(getActivity().getApplicationContext(),
                                                                       R.drawable.dividing_line_circle);
        int imageWidth = bd.getBitmap().getWidth();

        int numDots = width / imageWidth;

        return imageWidth * (numDots - 1);

    }

    @SuppressWarnings("deprecation")
    private void changeBackground(View view) {

        // The hour is the part before the first colon. For example, "18:05:09" gives 18, the
        // afternoon background.
        int hour = Integer.parseInt((timeFormat.format(new Date())).split(":")[0]);

        RelativeLayout background = view.findViewById(R.id.supportBackgroundLayout);

        // Hours 19 to 23 and 0 to 5 use the evening image, 6 to 11 morning and 12 to 18 afternoon.
        // The ranges do not overlap, so exactly one branch applies.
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

}
