package com.telmerex.storage.model.undo;

import com.telmerex.distribution.deployer.undo.UndoItemStatus;
import com.telmerex.distribution.deployer.undo.UndoReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to track publish status during undo transactions. This class is not persisted.
 */
public class UndoStatus implements Serializable
{
    private static final long serialVersionUID = -4859788623970337900L;

    /** The transaction ID. */
    private String transactionId;
    
    /** Entities that need to be published. */
    private final Set<Object> entitiesToDeploy = new HashSet<Object>();    
    
    /** Entities that need to be unpublished. */
    private final Set<Object> entitiesToUndeploy = new HashSet<Object>();
    
    /** Undo log items that are associated with the entities. These objects need to be removed (or updated) in the undo log. */
    private final List<UndoLogItem> logItemsToBeUndone = new ArrayList<UndoLogItem>();
        
    /** The undo report. */
    private final UndoReport undoReport = new UndoReport();

    /**
     * Instantiates a new undo status object with the transaction ID
     * 
     * @param transactionId the transaction ID
     */
    public UndoStatus(String transactionId)
    {
        // Only the transaction ID comes from the caller; the sets, the list and the report start
        // empty for every new status.
        this.transactionId = transactionId; 
    }
    
    /**
     * Gets the entities that need to be published.
     *
     * @return the entities to publish
     */
    public Set<Object> getEntitiesToDeploy()
    {
        // Returns the live set, not a copy, so changes made by the caller are seen by this status.
        return entitiesToDeploy;
    }
    
    /**
     * Gets the entities that need to be unpublished.
     *
     * @return the entities to unpublish
     */
    public Set<Object> getEntitiesToUndeploy()
    {
        return entitiesToUndeploy;
    }

    /**
     * Adds the entity to publish.
     *
     * @param baseEntity the base entity
     */
    public void addEntityToPublish(Object baseEntity)
    {
        // A HashSet keeps one copy of entities that are equal by equals and hashCode, and does not
        // keep the order they were added in.
        entitiesToDeploy.add(baseEntity);
    }

    /**
     * Adds the entity to unpublish.
     *
     * @param baseEntity the base entity
     */
    public void addEntityToUnpublish(Object baseEntity)
    {
        entitiesToUndeploy.add(baseEntity);
    }

    /**
     * Adds the Undo Report Item Status.
     *
     * @param itemStatus the item status
     */
    public void addUndoItemStatus(UndoItemStatus itemStatus)
    {
        // Item statuses go straight into the report owned by this status.
        undoReport.addUndoItemStatus(itemStatus);
    }
    
    public void setUndoReportReason( String reason )
    {
        undoReport.setReason(reason);
    }
    
    /**
     * Gets the undo report.
     *
     * @return the undo report
     */
    public UndoReport getUndoReport()
    {
        // Returns the live report, so later additions through this status show up in a report
        // obtained earlier.
        return undoReport;
    }
    
    /**
     * Adds the log item to be undone. When all the entities are unpublished (or the database is cleaned) then the corresponding items
     * are removed (or updated) from the UndoLog.
     * 
     * @param item the item
     */
    public void addLogItemToBeUndone(UndoLogItem item)
    {
        // A list, unlike the entity sets, so the same item added twice is held twice, in the order
        // added.
        logItemsToBeUndone.add(item); 
    }
    
    /**
     * Gets the log items to be undone.
     * 
     * @return the log items to be undone
     */
    public List<UndoLogItem> getLogItemsToBeUndone()
    {
        return logItemsToBeUndone; 
    }
    
    public String getTransactionId()
    {
        return transactionId;
    }
}
