package com.solvitra.soberlivingsync.activities;

import java.util.List;

/**
 * The backend's activities answer: the activities changed since the asked time (all without one),
 * and the ids of every activity the user has.
 */
public class ActivityResponse {
    List<ActivityModel> activityModels;
    List<Integer> activityIds;

    public List<ActivityModel> getActivityModels() {
        return activityModels;
    }

    public List<Integer> getActivityIds() {
        return activityIds;
    }
}
