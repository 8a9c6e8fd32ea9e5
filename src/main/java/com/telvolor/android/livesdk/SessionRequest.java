/*
 * Serializable record of a live session request: its type, learner, teacher, status, lesson URL,
 * meeting id and event times. Enum values map to their wire names through Gson's SerializedName.
 * Each time getter adds timeDifference to the stored time, and the millisecond getter then
 * subtracts the device's current time. These getters unbox timeDifference and read the stored Date
 * directly, so calling one while either is null throws NullPointerException.
 */
package com.telvolor.android.livesdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SessionRequest implements Serializable {

    String _id;
    SessionType sessionType;

    Learner learner;
    Teacher teacher;
    Status status;
    Date sessionStartAt;
    String learnerSideLessonUrl;
    String meetingId;

    Date requestMadeAt;
    Date sessionReadyAt;
    Date canceledAt;
    Date sessionEndAt;
    
    // To correct these times with respect to real world time
    Long currentTime;
    /**
     * Milliseconds added to each stored time by the getters; a stored 1000000 ms with a difference
     * of -2000 reads back as 998000 ms.
     */
    Long timeDifference;
    
    public SessionType getSessionType() { return sessionType; }
    public String getId() {return _id; }
    public Teacher getTeacher() { return teacher; }
    public Learner getLearner() { return learner; }
    public Status getStatus() { return status; }
    public Date getSessionStartAt() { 
        return new Date(sessionStartAt.getTime() + this.timeDifference);
    }
    /**
     * This is negative once the start has passed. A corrected start of 60000 ms read at 45000 ms
     * on the device gives 15000.
     */
    public Long getMillisUntilSessionStart() {
        return sessionStartAt.getTime() + this.timeDifference - (new Date()).getTime();
    }
    
    public Date getRequestMadeAt() { 
        return new Date(requestMadeAt.getTime() + this.timeDifference);
    }
    public Date getSessionReadyAt() { 
        return new Date(sessionReadyAt.getTime() + this.timeDifference);
    }
    public Date getCanceledAt() { 
        return new Date(canceledAt.getTime() + this.timeDifference);
    }
    public Date getSessionEndAt() { 
        return new Date(sessionEndAt.getTime() + this.timeDifference);
    }
    
    /**
     * Constant names differ from the wire strings, so renaming a constant is safe but changing a
     * SerializedName breaks parsing.
     */
    public enum SessionType implements Serializable {
        @SerializedName("OneToOne") ONE_TO_ONE,
        @SerializedName("OneToMany") ONE_TO_MANY;
    }
    
    public enum Status implements Serializable {
        @SerializedName("Processing") PROCESSING,
        @SerializedName("NoTeachersAvailable") NO_TEACHERS_AVAILABLE,
        @SerializedName("Accepted") ACCEPTED,
        @SerializedName("LearnerCanceled") LEARNER_CANCELED,
        @SerializedName("TeacherCanceled") TEACHER_CANCELED;
    }

    /**
     * Each rating carries a score of 1, 3 or 5 in value.
     */
    public enum CallQuality implements Serializable {
        POOR(1),
        OKAY(3),
        GREAT(5);
        
        int value;

        CallQuality(int value) {
            this.value = value;
        }
    }

    public enum TeacherHelpfulness implements Serializable {
        POOR(1),
        OKAY(3),
        GREAT(5);
        
        int value;

        TeacherHelpfulness(int value) {
            this.value = value;
        }
    }
    
    public static class Learner implements Serializable {

        String name;
        String photoUrl;

        public String getName() {
            return name;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }
    }

    public static class Teacher implements Serializable {

        String name;
        String location;
        String photoUrl;
        ArrayList<String> interests;

        public String getName() {
            return name;
        }
        public String getLocation() {
            return location;
        }
        public String getPhotoUrl() {
            return photoUrl;
        }
        /**
         * The getter returns the stored list itself, so changes made by a caller show up in this
         * Teacher.
         */
        public ArrayList<String> getInterests() {
            return interests;
        }
    }
}
