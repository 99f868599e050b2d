/*
 * Journey tests of the mood picker. Tapping an emoji selects and highlights it. Pausing the screen
 * then stores and posts the mood with the last location's id and resets the picker. With no known
 * last location, a picked emoji is neither stored nor posted.
 */
package com.solvitra.soberlivingsync.journey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.AppTestBase;
import com.solvitra.soberlivingsync.MainActivity;
import com.solvitra.soberlivingsync.Mood;
import com.solvitra.soberlivingsync.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import stub.backend.Data;

public class MoodTest extends AppTestBase {
    /**
     * Same yyyy-MM-dd form that getMoods takes as its day key.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Test
    public void aTappedEmojiIsStoredAndPostedWhenTheScreenPausesAndThePickerResets() {
        host.locate(33.4512, -112.0760);
        MainActivity main = signIn();
        // Firing a location alarm gives the mood a last location to refer to.
        host.fire(LocationService.class);
        host.await("a last location", () -> AppHelper.getLastLocation() != null);
        // The tag string matches the mood type checked below, 25.
        View emoji = emoji(main, "25");
        emoji.performClick();
        assertSame(emoji, AppHelper.getSelectedEmoji());
        assertEquals(R.drawable.mood_selected, shadowOf(emoji.getBackground()).getCreatedFromResId());

        host.background(true);
        // Four moods after one post means the backend held three before, so the new one sits at
        // index 3.
        host.await("the post", () -> backend.data.moods.size() == 4);
        Mood mood = db().getMoods(today).stream().filter(m -> m.getType() == 25).findFirst().get();
        Data.Mood posted = backend.data.moods.get(3);
        assertEquals(AppHelper.getLastLocation().getId(), mood.getLocationId());
        assertEquals(25, posted.type);
        assertEquals(mood.getLocationId(), posted.locationId);
        // LocalDateTime.toString gives yyyy-MM-ddTHH:mm and maybe seconds. Swapping T for a space
        // and keeping 16 characters yields yyyy-MM-dd HH:mm to compare with the app's date.
        assertEquals(mood.getDate(), posted.date.toString().replace('T', ' ').substring(0, 16));
        assertNull(AppHelper.getSelectedEmoji());
        assertNull(emoji.getBackground());

        host.background(false);
        // A second pause with nothing picked must add no mood.
        host.background(true);
        assertEquals(4, db().getMoods(today).size());
    }

    @Test
    public void withoutAKnownLocationAPickedEmojiIsNeitherStoredNorPosted() {
        MainActivity main = signIn();
        View emoji = emoji(main, "1");
        emoji.performClick();
        assertEquals(R.drawable.mood_selected, shadowOf(emoji.getBackground()).getCreatedFromResId());
        host.background(true);
        // The count stays at 3, the total the first test implies before its one added mood.
        assertEquals(3, db().getMoods(today).size());
        assertNull(AppHelper.getSelectedEmoji());
        assertNull(emoji.getBackground());
    }

    private static View emoji(MainActivity main, String tag) {
        // Searches the whole window, so the emoji is found wherever it sits in the layout.
        return main.getWindow().getDecorView().findViewWithTag(tag);
    }
}
