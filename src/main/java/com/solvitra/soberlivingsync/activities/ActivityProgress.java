/*
 * Holds one recorded completion of an activity by a client. The adapter first stores it under a
 * random temporary id, then swaps in the server's record when the post succeeds. dbDate is the
 * yyyy-MM-dd string the local progress counts are looked up by. Lombok's @ToString generates
 * toString from the fields.
 */
package com.solvitra.soberlivingsync.activities;

import lombok.ToString;

@ToString
public class ActivityProgress {
    int id;
    int activity_id;
    int client_id;
    /**
     * Set by the adapter to Date.toString() of the moment the progress was added.
     */
    String client_created_at;
    String dbDate;

    public ActivityProgress(int id, int activity_id, int client_id, String client_created_at, String dbDate) {
        this.id = id;
        this.activity_id = activity_id;
        this.client_id = client_id;
        this.client_created_at = client_created_at;
        this.dbDate = dbDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(int activity_id) {
        this.activity_id = activity_id;
    }

    public int getClient_id() {
        return client_id;
    }

    public void setClient_id(int client_id) {
        this.client_id = client_id;
    }

    public String getClient_created_at() {
        return client_created_at;
    }

    public void setClient_created_at(String client_created_at) {
        this.client_created_at = client_created_at;
    }

    public String getDbDate() {
        return dbDate;
    }

    public void setDbDate(String dbDate) {
        this.dbDate = dbDate;
    }
}
