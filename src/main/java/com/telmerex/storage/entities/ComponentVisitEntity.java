package com.telmerex.storage.entities;

import java.io.Serializable;

/**
 * The visits of a component, counted per time frame and user.
 */
public interface ComponentVisitEntity extends Serializable {

    public int getTimeFrameId();

    public void setTimeFrameId(int timeFrameId);

    public int getUserId();

    public void setUserId(int userId);

    public int getComponentId();

    public void setComponentId(int componentId);

    public double getVisitValue();

    public void setVisitValue(double visitValue);
}
