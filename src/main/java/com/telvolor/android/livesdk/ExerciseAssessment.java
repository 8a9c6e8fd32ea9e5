/*
 * Holds an assessed exercise, an optional score and the time the server recorded it. The constants
 * name score levels from 100 down to 25.
 */
package com.telvolor.android.livesdk;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

class ExerciseAssessment implements Serializable {

    static final int ASSESSMENT_EXCELLENT = 100;

    static final int ASSESSMENT_GOOD = 75;

    static final int ASSESSMENT_SATISFACTORY = 50;

    static final int ASSESSMENT_NEEDS_PRACTICE = 25;

    Exercise exercise;
    @Nullable Integer scaleResult;
    @SerializedName("recordedAt") Date recordedAtOnServer;

    ExerciseAssessment() {}
}
