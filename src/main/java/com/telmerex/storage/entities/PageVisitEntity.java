package com.telmerex.storage.entities;

import java.io.Serializable;

/**
 * The visits of a page, counted per time frame and user.
 */
public interface PageVisitEntity extends Serializable {

    public int getTimeFrameId();

    public void setTimeFrameId(int timeFrameId);

    public int getUserId();

    public void setUserId(int userId);

    public int getPageId();

    public void setPageId(int pageId);

    public long getVisitValue();

    public void setVisitValue(long visitValue);
}
