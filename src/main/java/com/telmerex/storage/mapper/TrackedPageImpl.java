/*
 * Carries one visit record as four final ints (time frame, user, page and visit value), set in the
 * constructor and returned unchanged by the TrackedPage getters, so an instance never changes.
 */
package com.telmerex.storage.mapper;

import com.telmerex.tracking.pages.TrackedPage;

/**
 * The visits of a user to a page in a time frame.
 */
public class TrackedPageImpl implements TrackedPage {

    private final int timeframeId;

    private final int userId;

    private final int pageId;

    /**
     * Kept exactly as passed: no range is checked, so zero or negative values stay as given.
     */
    private final int visitValue;

    public TrackedPageImpl(int timeframeId, int userId, int pageId, int visitValue) {
        this.timeframeId = timeframeId;
        this.userId = userId;
        this.pageId = pageId;
        this.visitValue = visitValue;
    }

    @Override
    public int getTimeframeId() {
        return timeframeId;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public int getPageId() {
        return pageId;
    }

    @Override
    public int getVisitValue() {
        return visitValue;
    }
}
