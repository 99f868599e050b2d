/*
 * Checks the first fetch after sign-in. Signing in stores today's visits, moods and support
 * contacts from the stub server in the local database. On the next launch, a saved fetchLocations
 * flag wipes and reloads the locations only, and the launch after that leaves them untouched.
 */
package com.solvitra.soberlivingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvitra.soberlivingsync.journey.LocationModel;
import com.solvitra.soberlivingsync.support.SupportContact;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class FirstFetchTest extends AppTestBase {
    /**
     * Today's date in yyyy-MM-dd form, the key that getLocations and getMoods take to pick out
     * today's rows.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Test
    public void signingInStoresVisitsThenMoodsThenContacts() {
        signIn();

        // signIn() returns once the first contact is stored: the visits and moods are in by then.
        List<String> rows = new ArrayList<>();
        // substring(11) drops the ten-character date and its space, so "2020-01-01 9:00" becomes
        // "9:00". Visit hours are not zero-padded.
        for (LocationModel l : db().getLocations(7, today)) rows.add(l.getDate().substring(11) + " " + l.getId() + " " + l.getName());
        // This is a plain string sort, so "7:30" comes after "13:10" because '7' is greater than
        // '1'. That is why the expected list ends with the morning visits.
        Collections.sort(rows);
        assertEquals(Arrays.asList("10:15 3 Grace Community Church", "11:30 3 Grace Community Church", "12:00 4 Fitness Works Gym",
                "13:10 4 Fitness Works Gym", "7:30 1 Serenity House", "8:45 1 Serenity House", "9:00 2 Desert Sun Coffee"), rows);
        List<String> moods = new ArrayList<>();
        // Mood times are zero-padded ("08:00"), so their string order is also their time order.
        for (Mood m : db().getMoods(today)) moods.add(m.getDate().substring(11) + " " + m.getType() + " " + m.getLocationId());
        Collections.sort(moods);
        assertEquals(Arrays.asList("08:00 1 1", "11:00 12 3", "13:00 7 4"), moods);
        // Contact ids are sorted first, so the assertion does not depend on the order the database
        // returns them in.
        assertEquals(Arrays.asList(1, 2, 3), db().getSupportNetwork().stream().map(SupportContact::getId).sorted().collect(Collectors.toList()));
    }

    @Test
    public void theSavedFetchLocationsFlagWipesAndReloadsTheLocationsAloneOnce() {
        signIn();
        assertTrue(preferences().getBoolean("fetchLocations", false));
        // After the wipe, a single stale row dated 2020 stands in for old data. The reload has to
        // remove it.
        db().deleteTables();
        db().addLocation(new LocationModel(5, 99, 7, "Old", 1, 2, "", "2020-01-01 9:00"));

        host.launch();
        // The launch reads the flag and clears it at once, before the reload has finished.
        assertFalse(preferences().getBoolean("fetchLocations", true));
        host.await("the reload", () -> db().getLocations(7, today).size() == 7);
        // The extra two seconds give any further fetch time to run. Moods and contacts stay empty,
        // and the count stays at today's seven (the stale row is gone), so the reload touched
        // locations only.
        host.advance(Duration.ofSeconds(2));
        assertEquals(7, db().getNumberOfLocations());
        assertTrue(db().getMoods(today).isEmpty());
        assertTrue(db().getSupportNetwork().isEmpty());

        db().addLocation(new LocationModel(5, 99, 7, "Old", 1, 2, "", "2020-01-01 9:00"));
        host.launch();
        // With the flag now false, the second launch keeps the re-added stale row: 7 + 1 = 8.
        assertEquals(8, db().getNumberOfLocations());
    }
}
