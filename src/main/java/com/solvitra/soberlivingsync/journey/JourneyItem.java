package com.solvitra.soberlivingsync.journey;

import com.solvitra.soberlivingsync.Mood;

/**
 * Class to differentiate between a Location Item and a Mood Item by nulling the opposite of the current
 */
public class JourneyItem {
    private Locations location;
    private Mood mood;
    private int type;
    private String date;

    @Override
    public String toString() {
        return "JourneyItem(" +
                "location=" + getLocation() +
                ", mood=" + getMood() +
                ", type=" + getType() +
                ", date=" + getDate() +
                ")";
    }

    public JourneyItem() {
    }

    /**
     * Creates a journey item; whichever of location and mood is null decides its type
     * @param location
     * @param mood
     * @param date
     */
    public JourneyItem(Locations location, Mood mood, String date) {
        this.location = location;
        this.mood = mood;
        this.date = date;
    }

    public Locations getLocation() {
        return location;
    }

    public void setLocation(Locations location) {
        this.location = location;
    }

    public Mood getMood() {
        return mood;
    }

    public void setMood(Mood mood) {
        this.mood = mood;
    }

    public int getType() {
        if(location==null) type = 1;
        if(mood==null) type = 0;
        return type;
    }

    public void setDate(String date){
        this.date = date;
    }

    public String getDate(){
        return date;
    }
}
