/*
 * Payload returned by getSessionConfig, holding a session start id and code.
 */
package com.telvolor.android.livesdk;

class LiveAPISessionConfigResponseBody {
    String sessionStartId;
    String sessionStartCode;
}
