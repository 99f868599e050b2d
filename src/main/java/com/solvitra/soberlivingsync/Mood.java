package com.solvitra.soberlivingsync;

/**
 * A mood picked at a place. The date is "yyyy-MM-dd H:mm" locally, the server form when it comes
 * from the backend.
 */
public class Mood {
    int id;
    int type;
    int locationId;
    String date;

    public Mood(int id, int type, int locationId, String date) {
        this.id = id;
        this.type = type;
        this.locationId = locationId;
        this.date = date;
    }

    @Override
    public String toString() {
        return "Mood(id=" + id + ", type=" + type + ", locationId=" + locationId + ", date=" + date + ")";
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
