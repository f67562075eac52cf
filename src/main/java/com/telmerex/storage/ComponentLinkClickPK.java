/*
 * Composite key for link-click rows, made of four int columns that together identify one row.
 * Instances come from ComponentLinkClick.getPK, or from JPA through the no-argument constructor
 * and the setters. Keys are compared by value through equals and hashCode, which lets a
 * persistence context match a key to an entity it already holds. JPA requires id classes to be
 * Serializable.
 */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Id;

/**
 * Statistical Component Link Click Primary Key.
 * 
 *
 */
@Embeddable
public class ComponentLinkClickPK implements Serializable {
    //Constants
    private static final long serialVersionUID = -3084443332538607438L;
    //Data
    private int timeFrameId;
    private int userId;
    private int componentId;
    private int referringPageId;

    /**
     * JPA needs this constructor: it creates the key empty and then calls the setters.
     */
    public ComponentLinkClickPK() {}

    public ComponentLinkClickPK(int timeFrameId, int userId, int componentId, int referringPageId) {
        this.timeFrameId = timeFrameId;
        this.userId = userId;
        this.componentId = componentId;
        this.referringPageId = referringPageId;
    }

    @Id
    @Column(name = "TIMEFRAME_ID")
    public int getTimeFrameId() {
        return timeFrameId;
    }

    public void setTimeFrameId(int timeFrameId) {
        this.timeFrameId = timeFrameId;
    }

    @Id
    @Column(name = "USER_ID")
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Id
    @Column(name = "COMPONENT_ID")
    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    @Id
    @Column(name = "REFERRING_PAGE_ID")
    public int getReferringPageId() {
        return referringPageId;
    }

    public void setReferringPageId(int referringPageId) {
        this.referringPageId = referringPageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // key.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComponentLinkClickPK that = (ComponentLinkClickPK) o;
        // All four fields must match. For example, keys (1,2,3,4) and (1,2,3,5) differ only in
        // referring page, so they are not equal.
        return this.timeFrameId == that.timeFrameId && this.userId == that.userId && this.componentId == that.componentId && this.referringPageId == that.referringPageId;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal keys always give equal hash
        // codes.
        return Objects.hash(timeFrameId, userId, componentId, referringPageId);
    }
}
