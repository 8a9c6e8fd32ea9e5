/*
 * Enum of the two SDK targets, SANDBOX and PRODUCTION.
 */
package com.telvolor.android.livesdk;

import java.io.Serializable;

public enum LiveSDKTarget implements Serializable {
    SANDBOX,
    PRODUCTION
}
