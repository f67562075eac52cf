/*
 * Stand-in for the Ambient Data Framework, which is not part of this program: the context of the request being
 * handled. The framework opens a claim store for each request; here each thread has one, which it gets when it
 * first asks for it.
 */
package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * Gives the claim store of the request the current thread handles.
 */
public final class WebContext {

    private static final ThreadLocal<ClaimStore> CLAIM_STORE = ThreadLocal.withInitial(ClaimStore::new);

    private WebContext() {
    }

    public static ClaimStore getCurrentClaimStore() {
        return CLAIM_STORE.get();
    }
}
