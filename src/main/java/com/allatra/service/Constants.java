/*
 * Holds the separator, secret and query parameter names that Helper uses when it builds an
 * authentication digest for a user and timestamp.
 */
package com.allatra.service;

public class Constants {

    public static final String MAGIC = "$";
    public static final String SECRET = "<SECRET>";
    public static final String PLAY_URL = "PlayURL";

    public class Param {
        public static final String USER_ID = "UserId";
        public static final String SPID = "SPID";
        public static final String TIMESTAMP = "Timestamp";
        public static final String AUTH = "Auth";
    }
}
