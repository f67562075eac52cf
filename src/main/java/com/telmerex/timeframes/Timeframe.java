package com.telmerex.timeframes;

import java.util.Date;

/**
 * A period in which visits are counted for personalization: it starts at a time and lasts a multiple of an
 * hour, day, week or month.
 */
public interface Timeframe {

    int getId();

    void setId(int id);

    /**
     * Gets the id of the presentation (web site) the timeframe belongs to.
     *
     * @return the presentation id
     */
    int getPresentationId();

    void setPresentationId(int presentationId);

    Date getStartTime();

    void setStartTime(Date startTime);

    /**
     * Gets the time the timeframe was closed.
     *
     * @return the end time, or null while it is open
     */
    Date getEndTime();

    void setEndTime(Date endTime);

    /**
     * Gets the unit of the period: 1 hour, 2 day, 4 week, 8 month.
     *
     * @return the type
     */
    int getType();

    void setType(int type);

    /**
     * Gets the number of units the period lasts.
     *
     * @return the multiplier
     */
    int getMultiplier();

    void setMultiplier(int multiplier);

    /**
     * Gets the time the period ends, computed from the start time, the type and the multiplier.
     *
     * @return the expire time
     */
    Date getExpireTime();
}
