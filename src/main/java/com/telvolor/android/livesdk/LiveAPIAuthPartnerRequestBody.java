/*
 * Immutable JSON body for the partner-user authorization request, carrying the client and learner
 * ids with an hmac value.
 */
package com.telvolor.android.livesdk;

class LiveAPIAuthPartnerRequestBody {
    final String clientId;
    final String learnerId;
    final String hmac;

    LiveAPIAuthPartnerRequestBody(String clientId, String learnerId, String hmac) {
        this.clientId = clientId;
        this.learnerId = learnerId;
        this.hmac = hmac;
    }
}
