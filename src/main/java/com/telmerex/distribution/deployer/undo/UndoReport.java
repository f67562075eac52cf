package com.telmerex.distribution.deployer.undo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The report of undoing a deployer transaction: the status of each item, and the reason ({@link FailureReason})
 * when the transaction could not be undone.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UndoReport implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String reason;

    @XmlElement(name = "UndoItemStatus")
    private Set<UndoItemStatus> undoItemStatus = new HashSet<>();

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Set<UndoItemStatus> getUndoItemStatus() {
        return undoItemStatus;
    }

    public void addUndoItemStatus(UndoItemStatus itemStatus) {
        undoItemStatus.add(itemStatus);
    }

    @Override
    public String toString() {
        return "UndoReport{reason=" + reason + ", undoItemStatus=" + undoItemStatus + '}';
    }
}
