package com.solvitra.soberlivingsync.journey;

/**
 * A visit as the backend lists it, or as LocationsFragment groups the stored records: arrived and
 * departed are the first and last times of the visit.
 */
public class Locations extends LocationModel {
    String arrived;
    String departed;

    public Locations(int id, int client_id, String date, double latitude, double longitude, String name,
                     String[] types, String address, String arrived, String departed) {
        super(0, id, client_id, name, latitude, longitude, address, date, types);
        this.arrived = arrived;
        this.departed = departed;
    }

    public String getArrived() {
        return arrived;
    }

    public String getDeparted() {
        return departed;
    }
}
