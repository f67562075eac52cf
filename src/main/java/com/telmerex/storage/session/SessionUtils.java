package com.telmerex.storage.session;

import com.telmerex.crypto.Crypto;

import java.security.GeneralSecurityException;
import java.util.UUID;

public class SessionUtils {

    /**
     * One shared Crypto instance serves every encrypt and decrypt call in this class.
     */
    private static final Crypto CRYPTO = new Crypto();

    /**
     * Builds a new string that identifies a preview session.
     * @return A unique session id.
     */
    static String buildNewSessionId() {
        // A random UUID in text form is 36 characters: five hyphen-separated groups of 8, 4, 4, 4
        // and 12 hex digits.
        return UUID.randomUUID().toString();
    }

    /**
     * Encrypts a session id.
     * @param sessionId The session id to be encrypted.
     * @return The encrypted session id.
     * @throws GeneralSecurityException
     */
    static String encrypt(String sessionId) throws GeneralSecurityException {
        return CRYPTO.encrypt(sessionId);
    }

    /**
     * Decrypts a session token.
     * @param sessionToken The session id to be decrypted.
     * @return The decrypted session id.
     * @throws GeneralSecurityException
     */
    static String decrypt(String sessionToken) throws GeneralSecurityException {
        return CRYPTO.decrypt(sessionToken);
    }

    /**
     * Command-line utility that prints a new encrypted session id.
     * @param args
     * @throws GeneralSecurityException
     */
    public static void main(String[] args) throws GeneralSecurityException {
        // Only the encrypted form of the new id is printed, never the plain id.
        System.out.println(SessionUtils.encrypt(SessionUtils.buildNewSessionId()));
    }

}
