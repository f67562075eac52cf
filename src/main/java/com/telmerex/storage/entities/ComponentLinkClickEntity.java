package com.telmerex.storage.entities;

import java.io.Serializable;

/**
 * A click on a component link from a referring page, counted per time frame and user.
 */
public interface ComponentLinkClickEntity extends Serializable {

    public int getTimeFrameId();

    public void setTimeFrameId(int timeFrameId);

    public int getUserId();

    public void setUserId(int userId);

    public int getComponentId();

    public void setComponentId(int componentId);

    public int getReferringPageId();

    public void setReferringPageId(int referringPageId);

    public int getVisitValue();

    public void setVisitValue(int visitValue);
}
