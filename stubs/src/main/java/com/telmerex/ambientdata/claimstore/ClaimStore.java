/*
 * Stand-in for the Ambient Data Framework, which is not part of this program: the claim store, which holds the
 * claims (values by URI) of one request.
 */
package com.telmerex.ambientdata.claimstore;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The claims of one request, by claim URI.
 */
public class ClaimStore {

    private final Map<URI, Object> claims = new HashMap<>();

    /**
     * @return the claim's value, or null when the store has none
     */
    public Object get(URI claimUri) {
        return claims.get(claimUri);
    }

    public void put(URI claimUri, Object value) {
        claims.put(claimUri, value);
    }
}
