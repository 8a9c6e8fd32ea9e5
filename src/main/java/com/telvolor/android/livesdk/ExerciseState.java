/*
 * The two exercise phases, prompt and feedback, mapped by Gson from matching strings.
 */
package com.telvolor.android.livesdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

enum ExerciseState implements Serializable {

    @SerializedName("PROMPT") PROMPT,
    @SerializedName("FEEDBACK") FEEDBACK
}
