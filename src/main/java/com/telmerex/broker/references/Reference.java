/*
 * Holds two item URIs as an immutable, serializable pair that records which item refers to which.
 */
package com.telmerex.broker.references;

import java.io.Serializable;

/**
 * A reference from one item to another, both by URI.
 */
public class Reference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String referencedURI;

    private final String referencingURI;

    /**
     * Takes the referenced URI first and the referencing URI second, the reverse of the order
     * toString prints.
     */
    public Reference(String referencedURI, String referencingURI) {
        this.referencedURI = referencedURI;
        this.referencingURI = referencingURI;
    }

    public String getReferencedURI() {
        return referencedURI;
    }

    public String getReferencingURI() {
        return referencingURI;
    }

    @Override
    public String toString() {
        // A referencing URI A and a referenced URI B print as "A -> B".
        return referencingURI + " -> " + referencedURI;
    }
}
