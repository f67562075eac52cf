/*
 * Maps one row of TIME_FRAMES: a period with start and stop timestamps, a period type and a
 * multiplier, tied to a presentation id. Its single-column key is drawn from the database sequence
 * SEQ_TIME_FRAMES when the row is first persisted. The visit and click entities carry this key in
 * their TIMEFRAME_ID columns. getPK returns the id boxed as an Integer.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.TimeFrameEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Statistical Time Frame Entity.
 *
 *
 */
@Entity
@Table(name = "TIME_FRAMES")
public class TimeFrame extends BaseEntityImpl implements TimeFrameEntity {
    // Data
    private int timeFrameId;
    private int presentationId;
    /**
     * The getters and setters pass these Date references through without copying, so changing a
     * returned Date changes this entity's state.
     */
    private Date startDate;
    private Date stopDate;
    private int periodType;
    private int periodMultiplier;

    // Constants

    private static final int FOUR = 4;

    @Override
    @Id
    @Column(name = "ID")
    @SequenceGenerator(name = "SEQ_TIME_FRAMES", sequenceName = "SEQ_TIME_FRAMES")
    @GeneratedValue(generator = "SEQ_TIME_FRAMES")
    public int getTimeFrameId() {
        return timeFrameId;
    }

    @Override
    public void setTimeFrameId(int timeFrameId) {
        this.timeFrameId = timeFrameId;
    }

    @Override
    @Column(name = "PRESENTATION_ID")
    public int getPresentationId() {
        return presentationId;
    }

    @Override
    public void setPresentationId(int presentationId) {
        this.presentationId = presentationId;
    }

    /**
     * TIMESTAMP keeps the time of day as well as the date; DATE would drop the time.
     */
    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_DATE")
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "STOP_DATE")
    public Date getStopDate() {
        return stopDate;
    }

    @Override
    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    @Override
    @Column(name = "PERIOD_TYPE")
    public int getPeriodType() {
        return periodType;
    }

    @Override
    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    @Override
    @Column(name = "PERIOD_MULTIPLIER")
    public int getPeriodMultiplier() {
        return periodMultiplier;
    }

    @Override
    public void setPeriodMultiplier(int periodMultiplier) {
        this.periodMultiplier = periodMultiplier;
    }

    @Override
    @Transient
    public Object getPK() {
        // The id is autoboxed to Integer. A frame that has not yet been persisted reports 0, since
        // the sequence value is only assigned on persist.
        return timeFrameId;
    }

    @Override
    public String toString() {
        return String.format("TimeFrame{timeFrameId=%d, presentationId=%d, startDate=%s, stopDate=%s, periodType=%d, periodMultiplier=%d}", timeFrameId, presentationId,
                                    startDate, stopDate, periodType, periodMultiplier);
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Returns a fixed figure, whether or not the dates are set.
        return 80;
    }
}
