/*
 * Maps one row of COMPONENT_VISITS, identified by time frame, user and component, with a
 * fractional visit value. It follows the same pattern as the link-click entity, but with three key
 * columns. ComponentVisitPK is the @IdClass, so its property names must match the @Id getters
 * here. getPK turns the current key fields into that key object.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.ComponentVisitEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Statistical Component Visit Entity.
 * 
 *
 */
@Entity
@Table(name = "COMPONENT_VISITS")
@IdClass(ComponentVisitPK.class)
public class ComponentVisit extends BaseEntityImpl implements ComponentVisitEntity {
    private int timeFrameId;
    private int userId;
    private int componentId;
    /**
     * Held as a double, unlike the int value of link clicks and the long value of page visits; it
     * is not part of the key.
     */
    private double visitValue;

    //Constants
    private static final int THREE = 3;

    @Override
    @Transient
    public Object getPK() {
        return new ComponentVisitPK(timeFrameId, userId, componentId);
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
    @Column(name = "VISIT_VALUE")
    public double getVisitValue() {
        return visitValue;
    }

    @Override
    public void setVisitValue(double visitValue) {
        this.visitValue = visitValue;
    }

    @Override
    public String toString() {
        // visitValue is formatted with %s because it is a double; %d would throw
        // IllegalFormatConversionException at run time. A value of 2.5 prints as 2.5.
        return String.format("ComponentVisit{timeFrameId=%d, userId=%d, componentId=%d, visitValue=%s}", timeFrameId, userId, componentId, visitValue);
    }

    @Override
    @Transient
    public int getObjectSize() {
        return 28;
    }
}
