/*
 * Maps one row of PAGE_VISITS, identified by time frame, user and page, with a whole-number visit
 * value held as a long. JPA reads the annotated getters and writes through the setters.
 * PageVisitPK is the @IdClass, so its properties must line up with the three @Id getters. getPK
 * wraps the key fields in that class for comparison by value.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.PageVisitEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Statistical Page Visit Entity.
 *
 *
 */
@Entity
@Table(name = "PAGE_VISITS")
@IdClass(PageVisitPK.class)
public class PageVisit extends BaseEntityImpl implements PageVisitEntity {
    // Data
    private int timeFrameId;
    private int userId;
    private int pageId;
    /**
     * A long, so values beyond the int range fit; this value is not part of the key.
     */
    private long visitValue;

    // Constants
    private static final int THREE = 3;

    @Override
    @Id
    @Column(name = "TIMEFRAME_ID")
    public int getTimeFrameId() {
        return timeFrameId;
    }

    @Override
    public void setTimeFrameId(int timeFrameId) {
        this.timeFrameId = timeFrameId;
    }

    @Override
    @Id
    @Column(name = "USER_ID")
    public int getUserId() {
        return userId;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    @Id
    @Column(name = "PAGE_ID")
    public int getPageId() {
        return pageId;
    }

    @Override
    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Value for each visit.
     *
     * @return value of each visit.
     */
    @Override
    @Column(name = "VISIT_VALUE")
    public long getVisitValue() {
        return visitValue;
    }

    /**
     * Value for each visit.
     *
     * @param visitValue value of each visit.
     */
    @Override
    public void setVisitValue(long visitValue) {
        this.visitValue = visitValue;
    }

    @Override
    @Transient
    public Object getPK() {
        // Built anew on each call from the three key fields; the visit value plays no part in
        // identity.
        return new PageVisitPK(timeFrameId, userId, pageId);
    }

    @Override
    public String toString() {
        // %d works for all four fields here, since int and long are both integral types.
        return String.format("PageVisit{timeFrameId=%d, userId=%d, pageId=%d, visitValue=%d}", timeFrameId, userId, pageId, visitValue);
    }

    @Override
    @Transient
    public int getObjectSize() {
        return 28;
    }
}
