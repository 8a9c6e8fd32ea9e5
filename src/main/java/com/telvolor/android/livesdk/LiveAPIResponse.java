/*
 * Generic envelope for API replies, pairing server-time metadata with a typed data payload.
 */
package com.telvolor.android.livesdk;

import java.io.Serializable;
import java.util.Date;

class LiveAPIResponse<T> implements Serializable {
    static class Metadata implements Serializable {
        Date serverTime;
    }

    Metadata metadata;
    T data;
}
