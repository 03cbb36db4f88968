/*
 * Builds a one-use token from the current time in milliseconds and 16 random bytes, joins them as
 * "time:nonce" with the nonce in Base64, and then encodes that whole string in Base64 again. It
 * returns null if any step throws.
 */
package com.rentarix.android.shared.security;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes the request token sent with each relay request: the current time and a random nonce.
 */
public class SpikeGenerator {

    private static final int NONCE_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SpikeGenerator() {}

    /**
     * A fresh token, "time:nonce" in Base64, or null when none can be made.
     */
    public static String getSpike() {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            // For example, a time of 1000 gives "1000:" followed by the 24-character Base64 of the
            // nonce.
            String spike = System.currentTimeMillis() + ":" + Base64.getEncoder().encodeToString(nonce);
            return Base64.getEncoder().encodeToString(spike.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("[SpikeGenerator] Failed to make spike: " + e.getMessage());
            return null;
        }
    }
}
