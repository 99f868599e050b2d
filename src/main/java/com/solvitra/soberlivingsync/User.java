/*
 * Holds the signed-in user as Gson fills it from the login answer, matching fields by their JSON
 * names. It has getters only, and LoginActivity copies each value into preferences.
 */
package com.solvitra.soberlivingsync;

/**
 * The signed-in user as the backend sends it. Dates are in the server form
 * yyyy-MM-dd'T'HH:mm:ss.SSS.
 */
public class User {
    int id;
    /**
     * Passed as is as the Authorization value by every call but login.
     */
    String auth_token;
    String first_name;
    String birthdate;
    String sober_date;
    String program_start;
    int program_length;
    int location_time_gap;

    public int getId() {
        return id;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getSober_date() {
        return sober_date;
    }

    public String getProgram_start() {
        return program_start;
    }

    public int getProgram_length() {
        return program_length;
    }

    public int getLocation_time_gap() {
        return location_time_gap;
    }
}
