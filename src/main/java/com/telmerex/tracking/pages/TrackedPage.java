package com.telmerex.tracking.pages;

/**
 * The visits of one user to one page within a timeframe.
 */
public interface TrackedPage {

    int getTimeframeId();

    int getUserId();

    int getPageId();

    /**
     * Gets the number of visits counted.
     *
     * @return the visit value
     */
    int getVisitValue();
}
