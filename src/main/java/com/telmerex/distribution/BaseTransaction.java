package com.telmerex.distribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A transaction made of work steps; it observes its steps.
 */
public abstract class BaseTransaction extends TransactionItem implements Observer {

    protected List<WorkStepItem> workSteps = new ArrayList<>();

    private String transactionId;

    @XmlAttribute
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public List<WorkStepItem> getWorkSteps() {
        return workSteps;
    }

    public void setWorkSteps(List<WorkStepItem> workSteps) {
        this.workSteps = workSteps;
    }

    /**
     * Makes this transaction the observer of itself and of each of its steps.
     */
    protected void populateObservers() {
        addObserver(this);
        for (WorkStepItem workStep : getWorkSteps()) {
            workStep.addObserver(this);
        }
    }

    /**
     * Marks the transaction failed, telling the observers when asked to.
     */
    public void fail(boolean notifyObservers) {
        setFailed(true);
        if (notifyObservers) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * @return true when every step has completed
     */
    public boolean isCompleted() {
        for (WorkStepItem workStep : getWorkSteps()) {
            if (!workStep.isCompleted()) {
                return false;
            }
        }
        return true;
    }
}
