/*
 * Declares the accessors of a statistics time frame: its id, the presentation it belongs to, its
 * start and stop dates, and a period given as a type together with a multiplier.
 */
package com.telmerex.storage.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * A statistics time frame of a presentation.
 */
public interface TimeFrameEntity extends Serializable {

    public int getTimeFrameId();

    public void setTimeFrameId(int timeFrameId);

    public int getPresentationId();

    public void setPresentationId(int presentationId);

    public Date getStartDate();

    public void setStartDate(Date startDate);

    public Date getStopDate();

    public void setStopDate(Date stopDate);

    public int getPeriodType();

    public void setPeriodType(int periodType);

    public int getPeriodMultiplier();

    public void setPeriodMultiplier(int periodMultiplier);
}
