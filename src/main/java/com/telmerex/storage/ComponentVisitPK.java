/*
 * Composite key value for a component visit: three ints that together identify one row, compared
 * field by field. It is Serializable and has a public no-argument constructor and setters, as JPA
 * requires of a key class that it instantiates and fills.
 */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a {@link ComponentVisit}: time frame, user and component.
 */
public class ComponentVisitPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private int timeFrameId;

    private int userId;

    private int componentId;

    public ComponentVisitPK() {
    }

    public ComponentVisitPK(int timeFrameId, int userId, int componentId) {
        this.timeFrameId = timeFrameId;
        this.userId = userId;
        this.componentId = componentId;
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

    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check, so a subclass instance never equals this key, even with the same
        // three ids.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComponentVisitPK that = (ComponentVisitPK) o;
        return timeFrameId == that.timeFrameId && userId == that.userId && componentId == that.componentId;
    }

    @Override
    public int hashCode() {
        // Hash over the same three fields that equals compares.
        return Objects.hash(timeFrameId, userId, componentId);
    }
}
