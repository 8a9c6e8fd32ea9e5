/*
 * Lesson model whose only data is a localized title, read through getTitle.
 */
package com.telvolor.android.livesdk;

import java.io.Serializable;

class Lesson implements Serializable {
    Localization<String> title;

    Localization<String> getTitle() {
        return title;
    }
}
