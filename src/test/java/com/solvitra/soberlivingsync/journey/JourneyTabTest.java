/*
 * Covers the locations tab. The list shows today's visits, grouped, and the moods, newest first,
 * beside map markers. Selecting a row or a marker highlights the other. The at method adds
 * database rows whose row ids come from the rows counter. The open method switches to the tab and
 * sets tab and list, which row, rows and background then read. Past days stay fixed, while today's
 * list refreshes every few hundred milliseconds.
 */
package com.solvitra.soberlivingsync.journey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvitra.soberlivingsync.AppTestBase;
import com.solvitra.soberlivingsync.MainActivity;
import com.solvitra.soberlivingsync.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class JourneyTabTest extends AppTestBase {
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * tab and list point at the current fragment's views and are reset by each call to open.
     */
    private View tab;
    private ListView list;
    /**
     * Counter that gives each location added by at a fresh row id, starting at 1.
     */
    private int rows;

    @Test
    public void todaysVisitsAndMoodsListNewestFirstAndRowsAndMarkersSelectEachOther() throws Exception {
        open(signIn());
        ViewGroup map = tab.findViewById(R.id.map);
        // There is one marker per visit record. Four visit groups plus three moods make the seven
        // list rows.
        host.await("the markers", () -> map.getChildCount() == 7);
        assertEquals(7, list.getCount());
        // A group shows its first and last times. Rows are ordered by each group's latest time, so
        // the visit ending at 1:10 PM sits above the mood at 1:00 PM.
        assertEquals("12:00 PM\nto 1:10 PM|Fitness Works Gym|250 E Washington St, Phoenix, AZ 85004", row(0));
        assertEquals("Feeling angry|1:00 PM", row(1));
        assertEquals("10:15 AM\nto 11:30 AM|Grace Community Church|415 W Roosevelt St, Phoenix, AZ 85003", row(2));
        assertEquals("Feeling cracking up|11:00 AM", row(3));
        assertEquals("9:00 AM|Desert Sun Coffee|800 N 7th Ave, Phoenix, AZ 85007", row(4));
        assertTrue(row(5).startsWith("7:30 AM\nto 8:45 AM|Serenity House|"));
        assertTrue(row(6).startsWith("Feeling happy|"));
        String[] titles = {"Fitness Works Gym", "Fitness Works Gym", "Grace Community Church", "Grace Community Church",
                "Desert Sun Coffee", "Serenity House", "Serenity House"};
        for (int i = 0; i < 7; i++) assertEquals(titles[i], map.getChildAt(i).getContentDescription());
        // Reflection reads the map's polyline. It has seven points, one per visit record.
        assertEquals(7, ((List<?>) field(field(field(frag(), "mMap"), "polyline"), "points")).size());

        // Row 2 is the Grace group. Its first marker, map child 2, switches to location_and_pin,
        // and an info view titled with the place is added as child 7.
        list.performItemClick(null, 2, 2);
        assertEquals(R.drawable.location_and_pin, icon(map, 2));
        assertEquals("Grace Community Church", ((TextView) map.getChildAt(7).findViewById(R.id.title)).getText().toString());
        // Selecting the mood row restores marker 2 and gives marker 3 the cracking_up_pin
        // drawable. The eighth child is still there after a refresh.
        list.performItemClick(null, 3, 3);
        assertEquals(R.drawable.location_marker, icon(map, 2));
        assertEquals(R.drawable.cracking_up_pin, icon(map, 3));
        host.advance(Duration.ofMillis(600));
        assertEquals(R.drawable.cracking_up_pin, icon(map, 3));
        assertEquals(8, map.getChildCount());

        // Clicking marker 0 selects it, turns marker 3 back to cracking_up_map, and highlights row
        // 0.
        map.getChildAt(0).performClick();
        assertEquals(R.drawable.location_and_pin, icon(map, 0));
        assertEquals(R.drawable.cracking_up_map, icon(map, 3));
        assertEquals(R.drawable.journey_item_background_selected, background(0));

        // A click on the bare map clears the selection. After a refresh, the info view is gone and
        // row 0 is back to its plain background.
        map.performClick();
        host.advance(Duration.ofMillis(600));
        assertEquals(7, map.getChildCount());
        assertEquals(R.drawable.location_marker, icon(map, 0));
        assertEquals(R.drawable.journey_item_background, background(0));
    }

    @Test
    public void visitsGroupBySameIdOrSameNameAndAddressOrSameTimeAsTheGroupsFirstRecord() {
        MainActivity main = signIn();
        db().deleteTables();
        // The ids run from 10 to 41 and the times from just after midnight into the afternoon, all
        // on today's date.
        at(10, "Home", "1 A St", "0:05");
        at(10, "Home B", "2 B St", "0:40");
        at(20, "Cafe", "3 C St", "8:00");
        at(21, "Cafe", "3 C St", "12:20");
        at(30, "Gym", "4 D St", "13:00");
        at(31, "Gym", "5 E St", "13:10");
        at(40, "Park", "6 F St", "14:00");
        at(41, "Library", "7 G St", "14:00");
        at(41, "Library", "7 G St", "14:30");
        open(main);
        // There are six rows. Home and Home B share id 10. The two Cafe visits share name and
        // address. Park and Library start at the same 14:00. The Gym visits differ in id, address
        // and time, so they stay apart. The 14:30 Library visit matches neither the id, the name
        // nor the time of its group's first record (Park), so it starts a new group.
        assertEquals(6, list.getCount());
        assertEquals("2:30 PM|Library|7 G St", row(0));
        assertEquals("2:00 PM|Library|7 G St", row(1));
        assertEquals("1:10 PM|Gym|5 E St", row(2));
        assertEquals("1:00 PM|Gym|4 D St", row(3));
        // A group's row shows its last record's name and address, hence "Home B|2 B St". It gets a
        // "to" line only when the first and last times differ.
        assertEquals("8:00 AM\nto 12:20 PM|Cafe|3 C St", row(4));
        assertEquals("12:05 AM\nto 12:40 AM|Home B|2 B St", row(5));
    }

    @Test
    public void dayArrowsStayInTheProgramWindowAndOnlyTodayRefreshesLive() {
        open(signIn());
        TextView day = tab.findViewById(R.id.solviTraDays);
        View previous = tab.findViewById(R.id.previousDateButton);
        // Builds very early times such as "0:01", switching to "23:5x" during hour 0.
        String time = new Date().getHours() == 0 ? "23:5" : "0:0";
        previous.performClick();
        assertEquals("Day 20", day.getText().toString());
        // Day 20 has no records. A record added for today does not appear there on refresh.
        assertEquals(0, list.getCount());
        at(98, "Corner Park", "9 H St", time + "1");
        host.advance(Duration.ofMillis(600));
        assertEquals(0, list.getCount());

        tab.findViewById(R.id.currentDate).performClick();
        assertEquals("Day 21", day.getText().toString());
        // Back on today, the list shows the seven original rows plus Corner Park, and the live
        // refresh then adds Town Hall as the ninth.
        assertEquals(8, list.getCount());
        assertTrue(rows().contains("|Corner Park|"));
        at(99, "Town Hall", "8 J St", time + "2");
        host.advance(Duration.ofMillis(600));
        assertEquals(9, list.getCount());
        assertTrue(rows().contains("|Town Hall|"));

        // Eighty steps forward from Day 21 would reach 101 but stop at Day 90. A hundred steps
        // back stop at Day 1, which shows the date twenty days ago.
        for (int i = 0; i < 80; i++) tab.findViewById(R.id.nextDateButton).performClick();
        assertEquals("Day 90", day.getText().toString());
        for (int i = 0; i < 100; i++) previous.performClick();
        assertEquals("Day 1", day.getText().toString());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -20);
        assertEquals(new SimpleDateFormat("EEEE MMM dd, yyyy").format(start.getTime()),
                ((TextView) tab.findViewById(R.id.currentDate)).getText().toString());
    }

    @Test
    public void aSelectedMarkerGoneAtTheNextRefreshLeavesTheRefreshRunning() {
        open(signIn());
        ViewGroup map = tab.findViewById(R.id.map);
        host.await("the markers", () -> map.getChildCount() == 7);
        // With row 6 selected, deleting every location leaves only the three moods. A later record
        // still shows up, so the refresh keeps running even though the selection's marker is gone.
        list.performItemClick(null, 6, 6);
        db().deleteAllLocations();
        host.advance(Duration.ofMillis(600));
        assertEquals(3, list.getCount());
        at(99, "Town Hall", "8 J St", "0:02");
        host.advance(Duration.ofMillis(600));
        assertEquals(4, list.getCount());
    }

    private void at(int id, String name, String address, String time) {
        // Latitude is offset by id/1000, so id 10 gives 33.01 and each id places its marker at its
        // own spot.
        db().addLocation(new LocationModel(++rows, id, 7, name, 33 + id / 1000.0, -112, address, today + " " + time));
    }

    private Object frag() {
        return host.top().getFragmentManager().findFragmentById(R.id.selectedTabFrame);
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int icon(ViewGroup map, int i) {
        // Returns the resource id that the marker's drawable was created from.
        return shadowOf(((ImageView) map.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    private int background(int i) {
        // Builds a fresh row view for position i and returns its background's resource id.
        return shadowOf(list.getAdapter().getView(i, null, list).findViewById(R.id.journeyItemLayout).getBackground()).getCreatedFromResId();
    }

    /**
     * Clicking the tab replaces the fragment, so its view is looked up after a step.
     */
    private void open(MainActivity main) {
        main.findViewById(R.id.tab_locations).performClick();
        host.step();
        tab = ((android.app.Fragment) frag()).getView();
        list = tab.findViewById(R.id.locationsListView);
    }

    private String row(int i) {
        List<String> texts = new ArrayList<>();
        // Joins every TextView text in the row with "|", in the order collect visits them.
        collect(list.getAdapter().getView(i, null, list), texts);
        return String.join("|", texts);
    }

    private String rows() {
        String all = "";
        for (int i = 0; i < list.getCount(); i++) all += row(i) + "\n";
        return all;
    }

    /**
     * Walks the view tree depth-first, taking each view's own text before its children's.
     */
    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
