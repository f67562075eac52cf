/*
 * Creates new session ids as random UUID strings, and converts them to tokens and back with one
 * shared Crypto instance.
 */
package com.telmerex.storage.session;

import com.telmerex.crypto.Crypto;

import java.security.GeneralSecurityException;
import java.util.UUID;

/**
 * Session utils.
 */
public class SessionUtils
{
    /**
     * Created once when the class loads and shared by encrypt and decrypt.
     */
    private final static Crypto CRYPTO = new Crypto();

    static String buildNewSessionId()
    {
        return UUID.randomUUID().toString();
    }

    static String encrypt(String sessionId) throws GeneralSecurityException
    {
        return CRYPTO.encrypt(sessionId);
    }

    static String decrypt(String sessionToken) throws GeneralSecurityException
    {
        return CRYPTO.decrypt(sessionToken);
    }
}
