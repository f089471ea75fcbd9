package com.raltatia.datacollection.util;

import android.util.Base64;

import okhttp3.Request;

/**
 * Encodes bytes as text and signs request bodies.
 */
public final class Encoder {

    public static final String SIGNATURE_HEADER = "X-SIGNATURE";

    /**
     * The bytes as Base64 without line breaks, after the prefix.
     */
    public static String encode(byte[] bytes, String prefix) {
        return prefix + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Adds the signature header: the HMAC-SHA256 of the encoded body under the key.
     */
    public static void sign(byte[] body, Request.Builder request, String key) {
        request.header(SIGNATURE_HEADER, Utils.hmacSha256(encode(body, ""), key));
    }
}
