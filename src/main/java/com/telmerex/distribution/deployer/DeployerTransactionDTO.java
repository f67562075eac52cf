package com.telmerex.distribution.deployer;

import com.telmerex.distribution.WorkStepItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compound object for tracking the progress of the Deployer.
 */
public class DeployerTransactionDTO extends WorkStepItem
{
    /**
     * Holds one deployer transaction per destination; add keeps destination ids unique.
     */
    private List<DeployerTransaction> remoteEndpoints = new ArrayList<DeployerTransaction>();

    private final static Logger LOG = LoggerFactory.getLogger(DeployerTransactionDTO.class);

    public DeployerTransactionDTO()
    {
        super("Deployment");
    }

    @XmlElement(name = "RemoteEndpoint")
    public List<DeployerTransaction> getRemoteEndpoints()
    {
        // Returns the live list, not a copy; callers iterating it must lock the list themselves.
        synchronized (remoteEndpoints)
        {
            return remoteEndpoints;
        }
    }

    public void setRemoteEndpoints(List<DeployerTransaction> remoteEndpoints)
    {
        synchronized (remoteEndpoints)
        {
            this.remoteEndpoints = remoteEndpoints;
        }
    }

    /**
     * Checks if the indicated destinationId is indicated in this status file
     */
    public boolean containsEndpoint(String destinationId)
    {
        return null != getEndpoint(destinationId);
    }

    /**
     * Returns the deployer transaction for the requested destinationId
     */
    public DeployerTransaction getEndpoint(String destinationId)
    {
        synchronized (remoteEndpoints)
        {
            for (DeployerTransaction remoteEndpoint : remoteEndpoints)
            {
                // Every endpoint needs a non-null destination id here.
                if (remoteEndpoint.getDestinationId().equals(destinationId))
                {
                    return remoteEndpoint;
                }
            }
            return null;
        }
    }

    /**
     * Returns if the indicated workflow step has been executed on all the destinations
     */
    public boolean hasStepCompleted(String stepId)
    {
        synchronized (remoteEndpoints)
        {
            // True for an empty list; an endpoint missing the step counts as not completed.
            boolean result = true;
            for (DeployerTransaction remoteEndpoint : remoteEndpoints)
            {
                WorkStepItem step = remoteEndpoint.getStepById(stepId);
                // The step is checked before the running result, so every endpoint is evaluated
                // instead of stopping at the first false.
                result = step != null
                         && step.isCompleted()
                         && result;
            }
            return result;
        }
    }

    /**
     * Returns true if the given stepId failed to complete on any of the endpoints
     */
    public boolean hasFailed(String stepId)
    {
        synchronized (remoteEndpoints)
        {
            // False for an empty list; an endpoint missing the step counts as not failed.
            boolean result = false;

            for (DeployerTransaction remoteEndpoint : remoteEndpoints)
            {
                WorkStepItem step = remoteEndpoint.getStepById(stepId);
                result = (step != null && step.isFailed()) || result;
            }
            return result;
        }
    }

    /**
     * Returns true if all destinations have completed.
     */
    @Override
    @XmlTransient
    public boolean isCompleted()
    {
        synchronized (remoteEndpoints)
        {
            // An empty list counts as completed.
            boolean result = true;
            for (DeployerTransaction deployerTransaction : remoteEndpoints)
            {
                result = deployerTransaction.isCompleted() && result;
            }
            return result;
        }
    }

    /**
     * Returns true if there was an error during deployment.
     * This means that it will be in failed state.
     */
    @Override
    @XmlTransient
    public boolean isFailed()
    {
        synchronized (remoteEndpoints)
        {
            boolean result = false;
            for (DeployerTransaction deployerTransaction : remoteEndpoints)
            {
                // Uses each endpoint's isFailed, so a timed-out endpoint also makes the whole
                // deployment fail.
                result = deployerTransaction.isFailed() || result;
            }
            return result;
        }
    }

    @XmlTransient
    public boolean isTransactionFailed()
    {
        // Reads only this item's own failure flag, independent of the endpoints.
        return super.isFailed();
    }

    /**
     * Use this method to trigger an update notification to the transaction observer(s)
     */
    public void setUpdated()
    {
        super.setChanged();
        super.notifyObservers();
    }

    /**
     * Adds the deployer transaction for the given destination.
     * An existing transaction for that destination is replaced.
     */
    public void add(String destinationId, DeployerTransaction dt)
    {
        LOG.debug("Adding destination={} to transaction with id={}", destinationId, dt.getTransactionId());
        // LOCK is taken before the list lock; code taking both must use the same order to avoid
        // deadlock.
        synchronized (LOCK)
        {
            synchronized (remoteEndpoints)
            {
                //substitute existing deployment transaction with this one if found
                for (final Iterator<DeployerTransaction> it = remoteEndpoints.iterator(); it.hasNext(); )
                {
                    DeployerTransaction remoteEndpoint = it.next();
                    if (remoteEndpoint.getDestinationId().equals(destinationId))
                    {
                        // Removes every entry for the destination, so earlier duplicates are also
                        // dropped.
                        it.remove();
                    }
                }
                // Overwrites any destination already on dt so later lookups by destinationId find
                // it.
                dt.setDestinationId(destinationId);
                remoteEndpoints.add(dt);
            }
            // Observers are notified while LOCK is still held, so they see the list with the new
            // entry.
            setChanged();
            notifyObservers();
        }
    }
}
