package com.telmerex.storage.model.undo;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.persistence.undo.UndoItemState;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Represents a single undo log item in the UndoTransaction.
 */
@Entity
@Table(name="UNDO_LOG")
@IdClass(UndoStateItemPK.class)
public class UndoLogItem extends BaseEntity
{
    private static final long serialVersionUID = -2730934240849142926L;

    /** The transaction ID. */
    private String transactionId;
    /** The object key. */
    private String objectKey;
    /** The undo state. */
    private int undoState;

    /**
     * Gets the transaction ID.
     * 
     * @return the transaction ID
     */
    @Id
    @Column(name = "TRANSACTION_ID")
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
     * Gets the object key.
     * 
     * @return the object key
     */
    @Id
    @Column(name = "OBJECT_KEY")
    public String getObjectKey()
    {
        return this.objectKey;
    }

    /**
     * Sets the object key.
     * 
     * @param objectKey the object key
     */
    public void setObjectKey(String objectKey)
    {
        this.objectKey = objectKey;
    }

    /**
     * Gets the undo state.
     * 
     * @return the undo state
     */
    @Column(name = "UNDO_STATE")
    public int getUndoState()
    {
        return this.undoState;
    }

    /**
     * Sets the undo state.
     * 
     * @param undoState the undo state
     */
    public void setUndoState( int undoState )
    {
        this.undoState = undoState;
    }
    
	@Transient
	public Object getPK()
	{
		// Builds a new key object on every call from the two @Id fields, transactionId and
		// objectKey, matching the UndoStateItemPK id class.
		return new UndoStateItemPK(transactionId, objectKey);
	}

	@Transient
	public int getObjectSize()
	{
		// Always reports a size of zero.
		return 0;
	}
	
	@Override
	public String toString()
	{
		return String.format("UndoLogItem [transactionId=%s, objectKey=%s, undoState=%s]", 
				getTransactionId(), getObjectKey(), UndoItemState.valueOf(getUndoState()));
	}
	
	@Transient
	public boolean isStateAdded()
	{
	    // These checks compare the stored int with each state's int value, so the columns hold
	    // those int values rather than enum names.
	    return UndoItemState.ADDED.getIntValue() == undoState;
	}
	
    @Transient
	public boolean isStateModified()
	{
	    return UndoItemState.MODIFIED.getIntValue() == undoState;
	}
	
	@Transient
	public boolean isStateRemoved()
	{
	    return UndoItemState.REMOVED.getIntValue() == undoState;
	}
}
