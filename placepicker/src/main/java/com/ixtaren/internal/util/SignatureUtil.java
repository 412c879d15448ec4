/*
 * Computes HMAC-SHA1 signatures with javax.crypto, taking both the secret and the message as UTF-8
 * bytes.
 */
package com.ixtaren.internal.util;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs messages.
 */
public class SignatureUtil {

    /**
     * The HMAC-SHA1 of the message keyed by the secret, as lowercase hex.
     */
    public static String hmacSha1(String secret, String message) throws NoSuchAlgorithmException, InvalidKeyException {
        Charset utf8 = Charset.forName("UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(utf8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(utf8))) {
            // %02x prints a negative byte by adding 256, so -1 becomes "ff". The 20-byte digest
            // gives 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
