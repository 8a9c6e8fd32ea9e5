/*
 * Data model for one exercise, filled from JSON by Gson. The SerializedName annotations map the
 * server's type strings onto the enums, and mainContent holds blocks whose text is looked up per
 * locale. Equality and hashing use only the _id field.
 */
package com.telvolor.android.livesdk;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

class Exercise implements Serializable {

    enum ViewType implements Serializable {
        @SerializedName("PromptAndListen") PROMPT_AND_LISTEN,
        @SerializedName("Demonstration") DEMONSTRATION,
        @SerializedName("Question") QUESTION,
    }

    static class ContentBlock implements Serializable {
        enum Typename implements Serializable {
            @SerializedName("TextContentBlock") TEXT,
            @SerializedName("ImageContentBlock") IMAGE,
            @SerializedName("BlankContentBlock") BLANK
        }

        static class Definition implements Serializable {
            String imageUrl;
            Localization<String> text;
            Localization<String> detailText;
        }

        Typename typename;
        Definition definition;

        /**
         * Never returns null: it tries the requested locale, then en_US, then falls back to an
         * empty string. A missing definition or text also yields an empty string.
         */
        @NonNull String getTextForLocale(String locale)
        {
            if (definition == null || definition.text == null)
                return "";
            String exerciseText = definition.text.getForLocale(locale);
            if (exerciseText == null)
                exerciseText = definition.text.getForLocale("en_US");
            if (exerciseText == null)
                exerciseText = "";

            return exerciseText;
        }
    }

    String _id;
    int orderInLesson;
    ViewType typename;
    float difficultyRating;
    List<ContentBlock> mainContent;

    /**
     * Two exercises are equal when their _id values match, and every other field is ignored, so
     * two exercises whose ids are both null also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Exercise exercise = (Exercise) o;

        return _id != null ? _id.equals(exercise._id) : exercise._id == null;

    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }

}
