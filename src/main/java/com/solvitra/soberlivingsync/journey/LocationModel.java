/*
 * Holds one place: a local row's data plus what the server resolved for a fix. localId tells local
 * rows apart while id is the server's, so one place can exist on both sides under two ids.
 */
package com.solvitra.soberlivingsync.journey;

/**
 * One stored place. The date is "yyyy-MM-dd H:mm"; the types are stored joined with commas.
 */
public class LocationModel {
    /**
     * LocationService fills it with a random int.
     */
    int localId;
    /**
     * Zero for a fix the server has not answered yet; LocationService deletes the offline rows by
     * this zero.
     */
    int id;
    int client_id;
    String name;
    double latitude;
    double longitude;
    String address;
    String date;
    /**
     * Left null by the eight-argument constructor.
     */
    String[] types;

    public LocationModel(int localId, int id, int client_id, String name, double latitude, double longitude,
                         String address, String date, String[] types) {
        this(localId, id, client_id, name, latitude, longitude, address, date);
        this.types = types;
    }

    public LocationModel(int localId, int id, int client_id, String name, double latitude, double longitude,
                         String address, String date) {
        this.localId = localId;
        this.id = id;
        this.client_id = client_id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.date = date;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getId() {
        return id;
    }

    public int getClient_id() {
        return client_id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getDate() {
        return date;
    }

    public String[] getTypes() {
        return types;
    }

    public String getTypeString() {
        // Joins with no spaces, so {"cafe","food"} gives "cafe,food" and null types give "".
        return types == null ? "" : String.join(",", types);
    }
}
