/*
 * Shows a journey as one list that mixes visited-location rows and mood rows. getView asks each
 * JourneyItem for its type, which is 0 when the mood is null and 1 when only the location is null.
 * It then inflates the matching layout and fills it in createLocationItem or createMoodItem. Both
 * row kinds turn "HH:mm…" clock strings into 12-hour text through getFormattedTime. Mood rows map
 * their numeric type to a drawable and a string resource through two parallel switches.
 * loadLocations swaps the list contents and positionSelected records one highlighted row, and both
 * redraw through notifyDataSetChanged.
 */
package com.solvitra.soberlivingsync.journey;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvitra.soberlivingsync.R;

import java.util.List;

/**
 * DataAdapter to populate the location list
 */
class LocationsListAdapter extends ArrayAdapter<JourneyItem> {
    /**
     * When both the mood and the location are null, JourneyItem checks the mood last, so the item
     * counts as a location.
     */
    private static final int TYPE_LOCATION = 0;
    private static final int TYPE_MOOD = 1;
    /**
     * Holds the position of the highlighted row. It starts at a position that lists shorter than
     * that never have, so no row is highlighted until positionSelected is called.
     */
    private int pos = 100000;

    private List<JourneyItem> journeyItems;
    private LayoutInflater inflater;

    /**
     * Default Constructor for a location list
     *
     * @param context  The Current Context
     * @param resource The layout resource
     * @param objects  The List of Locations
     */
    public LocationsListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<JourneyItem> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same list object is handed to ArrayAdapter, so changing journeyItems in
        // loadLocations also changes what the adapter counts and returns from getItem.
        journeyItems = objects;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        JourneyItem journeyItem = journeyItems.get(position);

        // convertView is replaced by a freshly inflated view each time, so a row of either kind
        // always gets its own layout.
        switch (journeyItem.getType()) {
            case TYPE_LOCATION:
                view = inflater.inflate(R.layout.location_list_item, parent, false);
                createLocationItem(view, position, journeyItem);
                break;
            case TYPE_MOOD:
                view = inflater.inflate(R.layout.mood_list_item, parent, false);
                createMoodItem(view, journeyItem);
        }

        return view;
    }


    private void createMoodItem(final View view, JourneyItem item) {
        ImageView emoji = view.findViewById(R.id.emojiView);
        emoji.setImageResource(getEmojiResource(item.getMood().getType()));
        TextView mood = view.findViewById(R.id.moodTextView);
        mood.setText(String.format("Feeling %s", getContext().getString(getMoodString(item.getMood().getType()))));
        TextView time = view.findViewById(R.id.timeViewMood);
        // The mood date is split on whitespace and its second token taken as the time. For
        // example, a date followed by "14:05:00" yields "14:05:00", shown as "2:05 PM", so the
        // date must contain a space-separated time part.
        time.setText(getFormattedTime(item.getMood().getDate().split("\\s+")[1]));
    }

    private void createLocationItem(final View view, final int position, JourneyItem item) {
        RelativeLayout journeyItemLayout = view.findViewById(R.id.journeyItemLayout);

        // Location rows cycle through five backgrounds by position; for example, position 7 gives
        // 7 % 5 = 2 and so the third background.
        switch(position%5){
            case 0:
                journeyItemLayout.setBackgroundResource(R.drawable.journey_item_background);
                break;
            case 1:
                journeyItemLayout.setBackgroundResource(R.drawable.journey_item_background_2);
                break;
            case 2:
                journeyItemLayout.setBackgroundResource(R.drawable.journey_item_background_3);
                break;
            case 3:
                journeyItemLayout.setBackgroundResource(R.drawable.journey_item_background_4);
                break;
            case 4:
                journeyItemLayout.setBackgroundResource(R.drawable.journey_item_background_5);
                break;
        }

        // The selected row's background replaces the cyclic one set just above.
        if(pos == position){
            journeyItemLayout.setBackgroundResource(R.drawable.journey_item_background_selected);
        }

        TextView locationName = view.findViewById(R.id.titleTextView);
        TextView locationAddress = view.findViewById(R.id.addressView);
        TextView locationTime = view.findViewById(R.id.timeView);
        String arrivalTime = item.getLocation().getArrived();
        String departureTime = item.getLocation().getDeparted();

        arrivalTime = getFormattedTime(arrivalTime);
        departureTime = getFormattedTime(departureTime);
        String time = arrivalTime + "\nto " + departureTime;
        // When arrival and departure format to the same text, as both "14:05" giving "2:05 PM", a
        // single time is shown instead of "2:05 PM\nto 2:05 PM".
        if (arrivalTime.equals(departureTime)) {
            time = arrivalTime;
        }
        locationName.setText(item.getLocation().getName());
        locationAddress.setText(item.getLocation().getAddress());
        locationTime.setText(time);
    }

    @Nullable
    @Override
    public JourneyItem getItem(int position) {
        return super.getItem(position);
    }

    public void loadLocations(List<JourneyItem> items) {
        // Clearing and refilling the shared list keeps the reference ArrayAdapter holds, and
        // notifyDataSetChanged then redraws every row.
        journeyItems.clear();
        journeyItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Marks the item at the given position as selected and redraws the list.
     *
     * @param pos     The Position
     */
    public void positionSelected(int pos) {
        // The stored position is only compared in createLocationItem, so only a location row at
        // this position is highlighted; a mood row there stays unchanged.
        this.pos = pos;
        notifyDataSetChanged();
    }

    private int getEmojiResource(int moodType){
        // Any mood type not listed below keeps the happy drawable. The cases match those in
        // getMoodString, so the image and the text of a row agree.
        int emojiResource = R.drawable.happy_mood;
        switch (moodType) {
            case 2:
                emojiResource = R.drawable.alright_mood;
                break;
            case 3:
                emojiResource = R.drawable.down_mood;
                break;
            case 7:
                emojiResource = R.drawable.angry_mood;
                break;
            case 8:
                emojiResource = R.drawable.sick_mood;
                break;
            case 10:
                emojiResource = R.drawable.meh_mood;
                break;
            case 12:
                emojiResource = R.drawable.cracking_up_mood;
                break;
            case 13:
                emojiResource = R.drawable.heavenly_mood;
                break;
            case 14:
                emojiResource = R.drawable.loved_mood;
                break;
            case 15:
                emojiResource = R.drawable.silly_mood;
                break;
            case 16:
                emojiResource = R.drawable.sad_mood;
                break;
            case 17:
                emojiResource = R.drawable.surprised_mood;
                break;
            case 18:
                emojiResource = R.drawable.sleepy_mood;
                break;
            case 19:
                emojiResource = R.drawable.dishonest_mood;
                break;
            case 20:
                emojiResource = R.drawable.contemplative_mood;
                break;
            case 21:
                emojiResource = R.drawable.interested_mood;
                break;
            case 22:
                emojiResource = R.drawable.frustrated_mood;
                break;
            case 23:
                emojiResource = R.drawable.mischievous_mood;
                break;
            case 24:
                emojiResource = R.drawable.on_edge_mood;
                break;
            case 25:
                emojiResource = R.drawable.grateful_mood;
                break;
        }
        return emojiResource;
    }

    private int getMoodString(int moodType){
        // Unlisted types fall back to the happy string, mirroring the drawable fallback in
        // getEmojiResource.
        int moodStringResource = R.string.happy;
        switch (moodType) {
            case 2:
                moodStringResource = R.string.alright;
                break;
            case 3:
                moodStringResource = R.string.down;
                break;
            case 7:
                moodStringResource = R.string.angry;
                break;
            case 8:
                moodStringResource = R.string.sick;
                break;
            case 10:
                moodStringResource = R.string.meh;
                break;
            case 12:
                moodStringResource = R.string.cracking_up;
                break;
            case 13:
                moodStringResource = R.string.heavenly;
                break;
            case 14:
                moodStringResource = R.string.loved;
                break;
            case 15:
                moodStringResource = R.string.silly;
                break;
            case 16:
                moodStringResource = R.string.sad;
                break;
            case 17:
                moodStringResource = R.string.surprised;
                break;
            case 18:
                moodStringResource = R.string.sleepy;
                break;
            case 19:
                moodStringResource = R.string.dishonest;
                break;
            case 20:
                moodStringResource = R.string.contemplative;
                break;
            case 21:
                moodStringResource = R.string.interested;
                break;
            case 22:
                moodStringResource = R.string.frustrated;
                break;
            case 23:
                moodStringResource = R.string.mischievous;
                break;
            case 24:
                moodStringResource = R.string.on_edge;
                break;
            case 25:
                moodStringResource = R.string.grateful;
                break;
        }
        return moodStringResource;
    }

    private String getFormattedTime(String time){
        // The hour is parsed from the text before the first colon, and the minute is kept as text.
        // Anything after the minute is dropped only in the afternoon and midnight branches below.
        int hour = Integer.parseInt(time.split(":")[0]);
        String minute = time.split(":")[1];

        // Some traces: "14:05:00" becomes "2:05 PM", and "12:40" gets " PM" appended. "09:30:00"
        // only gets " AM" appended and stays "09:30:00 AM". "00:15" first gains " AM" and is then
        // rebuilt as "12:15 AM".
        if (hour == 12) time = time.concat(" PM");
        if (hour > 12) {
            time = (hour - 12) + ":" + minute + " PM";
        } else {
            if (hour != 12) time = time.concat(" AM");
            if (hour == 0) time = (hour + 12) + ":" + minute + " AM";
        }
        return time;
    }
}
