package com.telmerex.distribution;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A step of a transaction's work, with its start and end time.
 */
public abstract class WorkStepItem extends TransactionItem {

    protected static final Object LOCK = new Object();

    private String stepId;

    private Date startTime;

    private Date endTime;

    protected WorkStepItem(String stepId) {
        this.stepId = stepId;
    }

    @XmlAttribute
    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    @XmlAttribute
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @XmlAttribute
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @XmlAttribute
    @Override
    public boolean isFailed() {
        return super.isFailed();
    }

    /**
     * Starts the step now, telling the observers when asked to.
     */
    public void start(boolean notifyObservers) {
        startTime = new Date();
        if (notifyObservers) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * @return true when the step has ended
     */
    public boolean isCompleted() {
        return endTime != null;
    }
}
