/*
 * Records what undoing a transaction did with one deployed item, written as XML attributes
 * straight from the fields because field access is declared. The class has setters only, so it is
 * filled in piece by piece and then read back by marshalling or toString. Its identity rests on id
 * and templateId alone, which decides how statuses collapse when they are gathered in a set.
 */
package com.telmerex.distribution.deployer.undo;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * What undoing a transaction did with one item: redeployed its earlier version, removed it, or could not undo it
 * and why. Items are told apart by their id and template id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UndoItemStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String templateId;

    /**
     * Stays false unless set, so a status that was never marked reads as not successful.
     */
    @XmlAttribute
    private boolean successful;

    @XmlAttribute
    private boolean removed;

    @XmlAttribute
    private String reason;

    @XmlAttribute
    private Date revertedDate;

    /**
     * An int, so it defaults to 0 and is always written as an attribute, while the reference
     * fields are left out of the XML when they are null.
     */
    @XmlAttribute
    private int numberOfSubsequentTransactions;

    @XmlAttribute
    private String subsequentTransactionId;

    @XmlAttribute
    private Date subsequentTransactionDate;

    public void setId(String id) {
        this.id = id;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRevertedDate(Date revertedDate) {
        this.revertedDate = revertedDate;
    }

    public void setNumberOfSubsequentTransactions(int numberOfSubsequentTransactions) {
        this.numberOfSubsequentTransactions = numberOfSubsequentTransactions;
    }

    public void setSubsequentTransactionId(String subsequentTransactionId) {
        this.subsequentTransactionId = subsequentTransactionId;
    }

    public void setSubsequentTransactionDate(Date subsequentTransactionDate) {
        this.subsequentTransactionDate = subsequentTransactionDate;
    }

    /**
     * Only id and templateId count, so two statuses for the same item with different outcomes are
     * equal; a HashSet such as the one in UndoReport keeps the first one added and ignores the
     * later one.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof UndoItemStatus && Objects.equals(id, ((UndoItemStatus) other).id)
                && Objects.equals(templateId, ((UndoItemStatus) other).templateId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, templateId);
    }

    @Override
    public String toString() {
        // Leaves out the dates and the subsequent-transaction fields.
        return "UndoItemStatus{id=" + id + ", templateId=" + templateId + ", successful=" + successful + ", removed="
                + removed + ", reason=" + reason + '}';
    }
}
