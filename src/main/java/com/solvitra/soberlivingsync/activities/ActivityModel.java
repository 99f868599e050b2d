/*
 * Holds one activity the client has to complete, with its daily and weekly requirement counts as
 * the list adapter reads them. A requirement of 0 means the activity has no requirement of that
 * kind. getIsWeekly derives whether the activity is weekly from those two counts.
 */
package com.solvitra.soberlivingsync.activities;

import java.util.List;

/**
 * Model for holding activity type information.
 */
public class ActivityModel {
    int id;
    String title;
    int weekly_req;
    int daily_req;
    int client_id;
    String date;
    List<Integer> progress_ids;
    List<ActivityProgress> progresses;

    boolean isWeekly;

    @Override
    public String toString() {
        return "ActivityModel(id=" + getId() + ", title=" + getTitle() + ", weekly_req=" + getWeekly_req()
                + ", daily_req=" + getDaily_req() + ", client_id=" + getClient_id() + ", date=" + getDate()
                + ", progress_ids=" + getProgress_ids() + ", progresses=" + getProgresses() + ", isWeekly="
                + getIsWeekly() + ")";
    }

    /**
     * progress_ids is not set here and stays null until setProgress_ids is called. The given
     * progresses list is stored as passed.
     */
    public ActivityModel(int id, String title, int weekly_req, int daily_req, int client_id, String date, List<ActivityProgress> progresses) {
        this.id = id;
        this.title = title;
        this.weekly_req = weekly_req;
        this.daily_req = daily_req;
        this.client_id = client_id;
        this.date = date;
        this.progresses = progresses;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<Integer> getProgress_ids() {
        return progress_ids;
    }

    public void setProgress_ids(List<Integer> progress_ids) {
        this.progress_ids = progress_ids;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWeekly_req() {
        return weekly_req;
    }

    public void setWeekly_req(int weekly_req) {
        this.weekly_req = weekly_req;
    }

    public int getDaily_req() {
        return daily_req;
    }

    public void setDaily_req(int daily_req) {
        this.daily_req = daily_req;
    }

    public int getClient_id() {
        return client_id;
    }

    public void setClient_id(int client_id) {
        this.client_id = client_id;
    }

    public List<ActivityProgress> getProgresses() {
        return progresses;
    }

    public void setProgresses(List<ActivityProgress> progresses) {
        this.progresses = progresses;
    }

    public void addProgress(ActivityProgress p) {
        // Needs a non-null progresses list, or this line throws NullPointerException.
        progresses.add(p);
    }

    /**
     * A daily_req of 0 sets the flag to true, and a weekly_req of 0 sets it to false, so the
     * weekly check wins when both are 0. When both are non-zero, the flag keeps its last stored
     * value, which is false unless it was set before.
     */
    public boolean getIsWeekly() {
        if(daily_req == 0) {
            isWeekly = true;
        }
        if(weekly_req == 0) {
            isWeekly = false;
        }
        return isWeekly;
    }
}
