/*
 * Computes an HMAC-SHA1 of the UTF-8 bytes of data, keyed by the UTF-8 bytes of key, and writes
 * the 20-byte result as 40 hex digits. hmacSha1SignReport gives the same string but turns the
 * checked exceptions into IllegalStateException.
 */
package com.ralvalor.report.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 signatures, as lower-case hex so that they fit a URL query.
 */
public class SignUtil {

    private static final String HMAC_SHA1 = "HmacSHA1";

    public static String hmacSha1ReportFile(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(HMAC_SHA1);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            // %02x formats a negative byte as its unsigned value, so every byte gives exactly two
            // digits: -1 gives ff and 10 gives 0a.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String hmacSha1SignReport(String data, String key) {
        try {
            return hmacSha1ReportFile(data, key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
