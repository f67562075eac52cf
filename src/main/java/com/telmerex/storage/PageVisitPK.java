/*
 * Value key of three ints naming a time frame, a user and a page. It has a no-argument constructor
 * for the persistence provider and one that sets all three fields. Equality and hash cover all
 * three, so separately built keys with the same numbers match.
 */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a {@link PageVisit}: time frame, user and page.
 */
public class PageVisitPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private int timeFrameId;

    private int userId;

    private int pageId;

    public PageVisitPK() {
    }

    public PageVisitPK(int timeFrameId, int userId, int pageId) {
        this.timeFrameId = timeFrameId;
        this.userId = userId;
        this.pageId = pageId;
    }

    public int getTimeFrameId() {
        return timeFrameId;
    }

    public void setTimeFrameId(int timeFrameId) {
        this.timeFrameId = timeFrameId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check, so a subclass instance is never equal even with the same ids; time
        // frame 2, user 7, page 30 equals only another 2, 7, 30.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PageVisitPK that = (PageVisitPK) o;
        return timeFrameId == that.timeFrameId && userId == that.userId && pageId == that.pageId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeFrameId, userId, pageId);
    }
}
