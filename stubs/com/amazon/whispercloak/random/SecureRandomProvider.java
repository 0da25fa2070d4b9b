/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): the shared source
 * of cryptographic randomness, the JDK's SecureRandom.
 */
package com.amazon.whispercloak.random;

import java.security.SecureRandom;

/** Hands out one shared {@link SecureRandom}. */
public final class SecureRandomProvider {
    private static final SecureRandom INSTANCE = new SecureRandom();

    private SecureRandomProvider() {
    }

    public static SecureRandom getInstance() {
        return INSTANCE;
    }
}
