/*
 * Computes MD5 digests as 32-digit lowercase hex: one authenticates a request, and the other names
 * cache files for URLs.
 */
package com.allatra.service;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Helper {
    public static String getAuth(String user_id, String timestamp, String spid) {

        String result = null;

        try {
            // fixed prefix; the passed spid is not used
            String prefix = "10001";
            MessageDigest md = MessageDigest.getInstance("MD5");

            // The digest covers prefix$secret$userId$timestamp in that order, in the platform
            // default charset; changing the order or separators changes every token.
            md.update(prefix.getBytes());
            md.update(Constants.MAGIC.getBytes());
            md.update(Constants.SECRET.getBytes());
            md.update(Constants.MAGIC.getBytes());
            md.update(user_id.getBytes());
            md.update(Constants.MAGIC.getBytes());
            md.update(timestamp.getBytes());

            // %032x restores the leading zero digits that BigInteger drops, so a digest starting
            // with byte 0x0a still yields 32 characters.
            result = String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }

        return result;
    }

    public static String getHash(String uri) {
        // Only the first Timestamp and the first Auth parameter are removed, each with its leading
        // ? or &, so ...?a=1&Timestamp=5&Auth=x hashes as ...?a=1.
        uri = uri.replaceFirst("[&?]Timestamp=\\d+", "");
        uri = uri.replaceFirst("[&?]Auth=\\w+", "");

        String result = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(uri.getBytes("UTF-8"));
            result = String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        return result;
    }
}
