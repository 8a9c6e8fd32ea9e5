/*
 * Retrofit interface declaring the HTTP endpoints for authorization, for creating, fetching,
 * cancelling and joining session requests, for sending feedback, and for reading a session's
 * lesson and start config. Each method returns a Call whose body is a LiveAPIResponse envelope, so
 * callers unwrap the result from its data field.
 */
package com.telvolor.android.livesdk;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface LiveAPIService {
    @POST("v1/auth/partnerUser")
    Call<LiveAPIResponse<LiveAPIAuthResponseBody>> authorize(@Body LiveAPIAuthPartnerRequestBody requestBody);

    @POST("v1/sessionRequests")
    Call<LiveAPIResponse<SessionRequest>> createSessionRequest(@Body LiveAPISessionRequestRequestBody requestBody);

    @GET("v1/availabilities")
    Call<LiveAPIResponse<ArrayList<Date>>> getAvailabilities();

    @GET("v1/sessionRequests/{id}")
    Call<LiveAPIResponse<SessionRequest>> getSessionRequest(@Path("id") String sessionRequestId);

    /**
     * Cancel and feedback PATCH the same path and are told apart only by the a query parameter
     * written into the path template.
     */
    @PATCH("v1/sessionRequests/{id}?a=cancel")
    Call<LiveAPIResponse<SessionRequest>> cancelSessionRequest(@Path("id") String sessionRequestId);

    @POST("v1/sessionRequests/{id}/learnerJoined")
    Call<LiveAPIResponse<SessionRequest>> learnerJoinedSession(@Path("id") String sessionRequestId);

    /**
     * callQuality is a boxed Integer, so Retrofit leaves it out of the query when it is null. The
     * two primitive parameters are always sent.
     */
    @PATCH("v1/sessionRequests/{id}?a=feedback")
    Call<LiveAPIResponse<SessionRequest>> sendSessionFeedback(@Path("id") String sessionId, @Query("callQuality") Integer callQuality,
        @Query("teacherWasUnderstandable") boolean teacherWasUnderstandable, @Query("teacherHelpfulness") int teacherHelpfulness);

    @GET("v1/lessons?q=findBySession")
    Call<LiveAPIResponse<Lesson>> getSessionLesson(@Query("id") String sessionId);

    @GET("v1/sessionRequests/{id}/sessionConfig")
    Call<LiveAPIResponse<LiveAPISessionConfigResponseBody>> getSessionConfig(@Path("id") String sessionId);
}
