/*
 * Payload of the authorization reply, holding the returned token.
 */
package com.telvolor.android.livesdk;

class LiveAPIAuthResponseBody {
    String token;
}
