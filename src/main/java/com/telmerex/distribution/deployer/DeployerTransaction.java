/*
 * Tracks one destination's deployment transaction: its work steps, the step in progress, processor
 * and destination ids, a timeout flag and an undo report. When update is notified by a
 * TransactionItem, it marshals the whole object with JAXB to stateFile while holding a lock on the
 * object. The no-argument constructor registers the object as its own observer. The setters for
 * processor id, state file and work steps re-run populateObservers. Failure combines the timeout
 * flag with the failure flags of the four step kinds, and fail marks the step begun by startStep.
 */
package com.telmerex.distribution.deployer;

import com.telmerex.distribution.BaseTransaction;
import com.telmerex.distribution.TransactionItem;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.undo.UndoReport;
import com.telmerex.util.JAXBUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction core unit for the deployer.
 * Is an Observer of itself in order to keep track of @see com.telmerex.distribution.BaseTransaction changes
 * and Object-file synchronization.
 */
@SuppressWarnings("serial")
@XmlRootElement
public class DeployerTransaction extends BaseTransaction
{
    private final static Logger LOG = LoggerFactory.getLogger(DeployerTransaction.class);

    private String processorId;
    private File stateFile;

    private WorkStepItem currentStep = null;
    private String destinationId;

    private boolean timedOut = false;

    /**
     * The getter is XmlTransient, so this value, like timedOut and currentStep, is not written to
     * the state file.
     */
    private String deployerAction = "Deploy";
    private UndoReport undoReport;

    public DeployerTransaction()
    {
        // Registering itself lets its own notifications, such as those sent by fail, reach update.
        addObserver(this);
    }

    /**
     * fail dereferences currentStep, so a step must be started here before fail is called.
     */
    public void startStep(WorkStepItem workStepItem) {
        currentStep = workStepItem;
        currentStep.start(true);
    }

    public DeployerTransaction(File stateFile)
    {
        // Unlike the no-argument constructor, this one relies on populateObservers alone to wire
        // observers.
        this.stateFile = stateFile;
        populateObservers();
    }

    @XmlAttribute
    public String getDestinationId()
    {
        return destinationId;
    }

    public void setDestinationId(String destination)
    {
        this.destinationId = destination;
    }

    @XmlTransient
    public UnzipStep getPrepareStep()
    {
        // Returns the first UnzipStep in list order, or null if there is none. The three getters
        // below follow the same pattern for their step types.
        for (Object obj : getWorkSteps())
        {
            WorkStepItem wsi = (WorkStepItem) obj;
            if (wsi instanceof UnzipStep)
            {
                return (UnzipStep) wsi;
            }
        }
        return null;
    }

    @XmlTransient
    public ProcessingStep getProcessStep()
    {
        for (Object obj : getWorkSteps())
        {
            WorkStepItem wsi = (WorkStepItem) obj;
            if (wsi instanceof ProcessingStep)
            {
                return (ProcessingStep) wsi;
            }
        }
        return null;
    }

    @XmlTransient
    public PreFinalizeStep getPreFinalizeStep()
    {
        for (Object obj : getWorkSteps())
        {
            WorkStepItem wsi = (WorkStepItem) obj;
            if (wsi instanceof PreFinalizeStep)
            {
                return (PreFinalizeStep) wsi;
            }
        }
        return null;
    }

    @XmlTransient
    public FinalizeStep getFinalizeStep()
    {
        for (Object obj : getWorkSteps())
        {
            WorkStepItem wsi = (WorkStepItem) obj;
            if (wsi instanceof FinalizeStep)
            {
                return (FinalizeStep) wsi;
            }
        }
        return null;
    }

    public WorkStepItem getStepById(String stepId)
    {
        // The first step whose id equals stepId wins, and null means none matches.
        for (WorkStepItem stepItem : getWorkSteps())
        {
            if (stepItem.getStepId().equals(stepId))
            {
                return stepItem;
            }
        }
        return null;
    }

    @XmlTransient
    public boolean isTimedOut()
    {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut)
    {
        this.timedOut = timedOut;
    }

    @XmlAttribute
    public String getProcessorId()
    {
        return processorId;
    }

    public void setProcessorId(String processorId)
    {
        this.processorId = processorId;
        populateObservers();
    }

    /**
     * The state file's own path is marshalled as an element, so it is part of what gets written.
     */
    @XmlElement
    public File getStateFile()
    {
        return stateFile;
    }

    public void setStateFile(File stateFile)
    {
        this.stateFile = stateFile;
        populateObservers();
    }

    @Override
    @XmlTransient
    public boolean isFailed()
    {
        FinalizeStep fs = getFinalizeStep();
        PreFinalizeStep pfs = getPreFinalizeStep();
        ProcessingStep ps = getProcessStep();
        UnzipStep preps = getPrepareStep();

        // A timeout counts as failure before any step is inspected.
        if (isTimedOut())
        {
            return true;
        }

        // If any of the four step kinds is missing, the transaction is reported as not failed,
        // even when a step that is present has failed.
        if (fs == null || pfs == null || ps == null || preps == null)
        {
            return false;
        }

        return preps.isFailed() || ps.isFailed() || pfs.isFailed() || fs.isFailed();
    }

    @Override
    public void fail(boolean notifyObservers)
    {
        // Requires startStep to have set currentStep beforehand.
        currentStep.setFailed(true);
        currentStep.setEndTime(new Date());
        setFailed(true);
        if(notifyObservers)
        {
            // setChanged must come first, otherwise Observable's notifyObservers sends nothing.
            super.setChanged();
            super.notifyObservers();
        }
    }

    @Override
    public void update(Observable o, Object arg)
    {
        if (o instanceof TransactionItem)
        {
            // Locking on this keeps concurrent notifications from marshalling to the same file at
            // once. Errors are only logged, so a failed write leaves the previous file contents.
            synchronized (this)
            {
                try
                {
                    JAXBUtil.marshalToFile(this, stateFile);
                }
                catch (JAXBException e)
                {
                    LOG.error("Transaction state could not be serialized to file. Serialization error.", e);
                }
                catch (IOException e)
                {
                    LOG.error("", e);
                }
            }
        }
    }

    /**
     * Names the four step subclasses so JAXB writes each list entry under its own element and
     * restores its concrete type when reading.
     */
    @XmlElementRefs({
            @XmlElementRef(type = FinalizeStep.class),
            @XmlElementRef(type = UnzipStep.class),
            @XmlElementRef(type = ProcessingStep.class),
            @XmlElementRef(type = PreFinalizeStep.class)
    })
    @Override
    public List<WorkStepItem> getWorkSteps()
    {
        return workSteps;
    }

    @Override
    public void setWorkSteps(List<WorkStepItem> workSteps)
    {
        this.workSteps = workSteps;
        // A replaced list needs populateObservers again so the new steps are covered.
        this.populateObservers();
    }

    @XmlTransient
    public WorkStepItem getCurrentStep()
    {
        return currentStep;
    }

    @XmlTransient
    public String getDeployerAction()
    {
        return deployerAction;
    }

    public void setDeployerAction(final String deployerAction)
    {
        this.deployerAction = deployerAction;
    }

    @XmlElement(name = "UndoReport")
    public UndoReport getUndoReport()
    {
        return undoReport;
    }

    public void setUndoReport(final UndoReport undoReport)
    {
        this.undoReport = undoReport;
    }
}
