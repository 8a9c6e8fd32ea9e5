/*
 * JSON body for createSessionRequest, set by its constructor. It carries the learner name, the
 * lesson id, the requested start time, a photo URL and an hmac value.
 */
package com.telvolor.android.livesdk;

import java.util.Date;

class LiveAPISessionRequestRequestBody {
    String learnerName;
    String lessonId;
    Date sessionStartAt;
    String learnerPhotoUrl;
    String hmac;

    LiveAPISessionRequestRequestBody(String learnerName, String lessonId, Date sessionStartAt, String learnerPhotoUrl, String hmac)
    {
        this.learnerName = learnerName;
        this.lessonId = lessonId;
        this.sessionStartAt = sessionStartAt;
        this.learnerPhotoUrl = learnerPhotoUrl;
        this.hmac = hmac;
    }
}
