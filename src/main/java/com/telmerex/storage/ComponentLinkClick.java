/*
 * Maps one row of COMPONENT_LINK_CLICKS. The row is keyed by four columns (time frame, user,
 * component and referring page) and stores a visit value beside them. JPA reads the row through
 * the annotated getters and writes it through the setters. Because of @IdClass, the key properties
 * here must keep the same names and types as those in ComponentLinkClickPK. getPK packs the
 * current key fields into that class so callers can compare or look up rows by value.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.ComponentLinkClickEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Statistical Component Link Click Entity.
 *
 *
 */
@Entity
@Table(name = "COMPONENT_LINK_CLICKS")
@IdClass(ComponentLinkClickPK.class)
public class ComponentLinkClick extends BaseEntityImpl implements ComponentLinkClickEntity {
    /**
     * Key fields start at zero until a setter runs; when a row is loaded, JPA fills them through
     * the setters because the mapping is on the getters.
     */
    private int timeFrameId;
    private int userId;
    private int componentId;
    private int referringPageId;
    private int visitValue;

    //Constants
    private static final int FIVE = 5;

    @Override
    @Transient
    public Object getPK() {
        // A new key object is built on each call from the fields at that moment. visitValue is
        // left out, so two clicks that differ only in value give equal keys.
        return new ComponentLinkClickPK(timeFrameId, userId, componentId, referringPageId);
    }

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
    @Column(name = "COMPONENT_ID")
    public int getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    @Override
    @Id
    @Column(name = "REFERRING_PAGE_ID")
    public int getReferringPageId() {
        return referringPageId;
    }

    @Override
    public void setReferringPageId(int referringPageId) {
        this.referringPageId = referringPageId;
    }

    @Override
    @Column(name = "VISIT_VALUE")
    public int getVisitValue() {
        return visitValue;
    }

    @Override
    public void setVisitValue(int visitValue) {
        this.visitValue = visitValue;
    }

    @Override
    public String toString() {
        return String.format("ComponentLinkClick{timeFrameId=%d, userId=%d, componentId=%d, referringPageId=%d, visitValue=%d}",
                                    this.timeFrameId, this.userId, this.componentId, this.referringPageId, this.visitValue);
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Returns a fixed figure that does not depend on any field's value.
        return 28;
    }
}
