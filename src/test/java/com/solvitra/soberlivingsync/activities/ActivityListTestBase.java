package com.solvitra.soberlivingsync.activities;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solvitra.soberlivingsync.AppTestBase;
import com.solvitra.soberlivingsync.R;

import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Comparator;

import stub.backend.Data;

/** Helpers for the activities list: a tall screen shows all of today's rows. */
@Config(qualifiers = "h1500dp")
public abstract class ActivityListTestBase extends AppTestBase {

    /** Signs in, lets the sync's alarm fire and waits for today's five activities. */
    protected ListView openList() {
        signIn();
        host.fire(ActivitiesService.class);
        ListView list = host.top().findViewById(R.id.activityListView);
        host.await("the activities", () -> list.getAdapter().getCount() == 5 && list.getChildCount() == 5);
        return list;
    }

    /**
     * Opens the list, then, with the server out of reach, leaves the tab and comes back: the list
     * that the new tab shows posts to nowhere. Gives the server back on the next call.
     */
    protected ListView openListOutOfReach() {
        openList();
        System.setProperty("backend.url", "http://127.0.0.1:1/");
        host.top().findViewById(R.id.tab_support).performClick();
        host.top().findViewById(R.id.tab_activities).performClick();
        host.step();
        ListView list = host.top().getFragmentManager().findFragmentById(R.id.selectedTabFrame).getView().findViewById(R.id.activityListView);
        host.await("the rows", () -> list.getChildCount() == 5);
        return list;
    }

    protected void reachable() {
        System.setProperty("backend.url", backend.url());
    }

    protected static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.activityTitle)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** The row's boxes in a layout as "filled/all". */
    protected static String boxes(View row, int layout) {
        ViewGroup boxes = row.findViewById(layout);
        int filled = 0;
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (((GradientDrawable) ((ViewGroup) boxes.getChildAt(i)).getChildAt(0).getBackground()).getColor() != null) filled++;
        }
        return filled + "/" + boxes.getChildCount();
    }

    /** The server's activity of that title for the day (the week's for weekly ones). */
    protected Data.Activity activity(String title, int daysAgo) {
        LocalDate day = LocalDate.now().minusDays(daysAgo);
        synchronized (backend.data) {
            return backend.data.activities.stream().filter(a -> a.template.title.equals(title) && !a.day.isAfter(day))
                    .max(Comparator.comparing(a -> a.day)).get();
        }
    }

    /** Gives the server's activity n progresses made that day. */
    protected Data.Activity progress(String title, int daysAgo, int n) {
        Data.Activity a = activity(title, daysAgo);
        synchronized (backend.data) {
            for (int i = 0; i < n; i++) {
                Data.Progress p = new Data.Progress();
                p.id = backend.data.nextProgressId();
                p.activityId = a.id;
                p.userId = 7;
                p.createdAt = Instant.now().minus(Duration.ofDays(daysAgo));
                a.progresses.add(p);
            }
        }
        return a;
    }

    protected static void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            row.findViewById(R.id.swipe_layout).dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 10, 0));
        }
    }
}
