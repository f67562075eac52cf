package com.telmerex.distribution;

import java.util.Observable;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A part of a transaction's state: the transaction observes its items and records its state when one changes.
 */
@XmlTransient
public abstract class TransactionItem extends Observable {

    private boolean failed;

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
