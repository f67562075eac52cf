package com.telmerex.web;

/**
 * A web site as personalization sees it: its visitors are known by a cookie and tracked when the storage of the
 * site keeps personalization data.
 */
public class Presentation {

    /** How long the visitor cookie lives: a year, in seconds. */
    private static final double COOKIE_MAX_AGE = 365 * 24 * 60 * 60;

    private static final String COOKIE_NAME = "TelmerexVisitor";

    private final int presentationId;

    private final boolean personalizationEnabled;

    Presentation(int presentationId, boolean personalizationEnabled) {
        this.presentationId = presentationId;
        this.personalizationEnabled = personalizationEnabled;
    }

    public int getPresentationId() {
        return presentationId;
    }

    public boolean isPersonalizationEnabled() {
        return personalizationEnabled;
    }

    public String getCookieName() {
        return COOKIE_NAME;
    }

    /**
     * @return the maximum age of the visitor cookie, in seconds
     */
    public double getExpireDate() {
        return COOKIE_MAX_AGE;
    }
}
