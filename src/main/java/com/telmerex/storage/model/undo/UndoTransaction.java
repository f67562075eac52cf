package com.telmerex.storage.model.undo;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.PublicationMapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Represents an Undo Transaction.
 */
@Entity
@Table(name = "UNDO_TRANSACTIONS")
public class UndoTransaction extends BaseEntity 
{
    private static final long serialVersionUID = 578680195038304666L;

    /** The transaction ID. */
    private String transactionId;
    
    /** The creation date. */
    private Date creationDate;
    
    /** An undo transaction key has a number of associated undo log items. */
    private List<UndoLogItem> undoLogItems;
    
    /** The publication mappings of the transaction. */
    private List<PublicationMapping> publicationMappings;
    
    public UndoTransaction()
    {
        // Both lists start empty so that a new transaction never returns null from its getters;
        // the setters can still replace them with any list, null included.
        undoLogItems = new ArrayList<UndoLogItem>();
        publicationMappings = new ArrayList<PublicationMapping>();
    }
    
    /**
     * Gets the transaction ID.
     * 
     * @return the transaction ID
     */
    @Id
    @Column(name = "TRANSACTION_ID ", nullable = false)
    public String getTransactionId()
    {
        return this.transactionId;
    }

    /**
     * Sets the transaction ID.
     * 
     * @param transactionId the transaction ID
     */
    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }
    
    /**
     * Gets the creation date.
     * 
     * @return the creation date
     */
    @Column(name = "CREATION_DATE", nullable = false)
    public Date getCreationDate()
    {
        return this.creationDate;
    }

    /**
     * Sets the creation date.
     * 
     * @param creationDate the creation date
     */
    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    /**
     * Gets the undo log items.
     * 
     * @return the undo log items
     */
    @Transient
    public List<UndoLogItem> getUndoLogItems()
    {
        // Not a mapped column: the list lives only in memory. Log items are persisted as their own
        // UNDO_LOG entities, keyed by this transaction's ID.
        return this.undoLogItems;
    }

    /**
     * Sets the undo log items.
     * @param undoLogItems the undo log items
     */
    public void setUndoLogItems( List<UndoLogItem> undoLogItems )
    {
        // Keeps the given list itself, not a copy.
        this.undoLogItems = undoLogItems;
    }
    
    /**
     * Gets the publication mappings.
     * 
     * @return the publication mappings.
     */
    @Transient
    public List<PublicationMapping> getPublicationMappings()
    {
        // Also transient, so the mappings are not written with this entity.
        return publicationMappings;
    }
    
    /**
     * Sets the publication mappings.
     * 
     * @param publicationMappings the publication mappings
     */
    public void setPublicationMappings(List<PublicationMapping> publicationMappings)
    {
        this.publicationMappings = publicationMappings;
    }

    @Transient
    public Object getPK()
    {
        // The key is the transaction ID alone, the same value each UndoLogItem holds in its
        // TRANSACTION_ID column.
        return transactionId;
    }

    @Transient
    public int getObjectSize()
    {
        return 0;
    }
    
    @Override
    public String toString()
    {
        // Omits the log items and publication mappings, so printing stays short however many items
        // the transaction holds.
        return String.format("UndoTransaction [transactionId=%s, creationDate=%s]", getTransactionId(), getCreationDate());
    }
}
