/*
 * Declares the backend's HTTP calls as Retrofit methods, each turned into a Call that
 * LoginActivity runs with enqueue and LocationService runs with a blocking execute on its worker
 * thread. Form-encoded posts send their @Field values in the request body, @Path values fill the
 * braces in the path, and @Query adds a query parameter. getActivities comes in two forms, with
 * and without since, that share one path.
 */
package com.solvitra.soberlivingsync;

import com.solvitra.soberlivingsync.activities.ActivityProgress;
import com.solvitra.soberlivingsync.activities.ActivityResponse;
import com.solvitra.soberlivingsync.journey.LocationModel;
import com.solvitra.soberlivingsync.journey.Locations;
import com.solvitra.soberlivingsync.support.SupportContact;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's REST calls. Every call but loginUser sends the session token in the
 * Authorization header; the base URL comes from AppHelper.getBaseUrl().
 */
public interface ApiEndpoints {

    /**
     * The answer's auth_token is what the other calls later send as the Authorization value.
     */
    @FormUrlEncoded
    @POST("api/login")
    Call<User> loginUser(@Field("email") String email, @Field("password") String password);

    @POST("api/logout")
    Call<User> logoutUser(@Header("Authorization") String token);

    @GET("api/support_network")
    Call<List<SupportContact>> getSupportNetwork(@Header("Authorization") String token);

    @GET("api/locations")
    Call<List<Locations>> getLocations(@Header("Authorization") String token);

    /**
     * LocationService sends the date as ISO 8601 text; the answer is the place the server
     * resolved, with its id, name, address and types.
     */
    @FormUrlEncoded
    @POST("api/locations")
    Call<LocationModel> postLocation(@Header("Authorization") String token, @Field("latitude") double latitude,
                                     @Field("longitude") double longitude, @Field("date") String date);

    @GET("api/moods")
    Call<List<Mood>> getMoods(@Header("Authorization") String token);

    /**
     * Void, so any answer body is ignored and only the status matters.
     */
    @FormUrlEncoded
    @POST("api/moods")
    Call<Void> postMood(@Header("Authorization") String token, @Field("date") String date,
                        @Field("type") int type, @Field("location_id") int locationId);

    @GET("api/activities")
    Call<ActivityResponse> getActivities(@Header("Authorization") String token);

    /**
     * Adds since as a query parameter to the same path; the form without it sends none.
     */
    @GET("api/activities")
    Call<ActivityResponse> getActivities(@Header("Authorization") String token, @Query("since") String since);

    @FormUrlEncoded
    @POST("api/activities/{activity_id}/progresses")
    Call<ActivityProgress> postProgress(@Header("Authorization") String token, @Path("activity_id") int activityId,
                                        @Field("client_created_at") String date);

    /**
     * Both ids go in the path, so the caller must know the activity that owns the progress.
     */
    @DELETE("api/activities/{activity_id}/progresses/{id}")
    Call<Void> deleteProgress(@Header("Authorization") String token, @Path("activity_id") int activityId,
                              @Path("id") int progressId);
}
