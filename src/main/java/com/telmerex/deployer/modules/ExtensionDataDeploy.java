/*
 * Builds extension data records from the render-added metadata of component presentations and
 * pages in a transport package, and queues them as deploy workers. process only works when undo is
 * enabled. It handles the "ComponentPresentations" type and then the "Pages" type, in each case
 * looking up that type's metadata file and walking its section tree recursively. Every file item
 * is resolved against that metadata file. Each item with non-empty render-added metadata becomes
 * an ExtensionData, which is added as a DEPLOY worker to the transaction log returned by
 * LocalThreadTransaction.get().
 */
package com.telmerex.deployer.modules;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.deployer.workers.ExtensionDataWorker;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.storage.model.undo.ExtensionData;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.undo.util.UndoChecker;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.MetaKey;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deployer module that reads the render-added metadata from the Transport Package and creates Extension data
 * objects, which are handed to the transaction log as deploy workers.
 *
 */
public class ExtensionDataDeploy extends Module {

    private final Logger log = LoggerFactory.getLogger(ExtensionDataDeploy.class);

    public ExtensionDataDeploy(Configuration config, Processor processor) throws ConfigurationException {
        super(config, processor);
    }

    @Override
    public void process(TransportPackage data) throws ProcessingException {
        // When undo is off, only a warning is logged and no extension data is queued for this
        // package.
        if (UndoChecker.isUndoEnabled()) {
            processExtensionDataDeploy(data);
        } else {
            log.warn("UNDO is not enabled !!!!");
        }

    }

    private void processExtensionDataDeploy(TransportPackage data) throws ProcessingException {
        String transactionId = data.getTransactionId().toString();
        log.debug("Starting to process a transport package for transaction " + transactionId);

        // Component presentations are handled before pages, which sets the order of the workers in
        // the transaction log.
        processType(data, "ComponentPresentations");
        processType(data, "Pages");
    }

    private void processType(TransportPackage data, String type) throws ProcessingException {
        // Get the needed metadata for the outer object type
        ProcessorInstructions processorInstructions = data.getProcessorInstructions();
        // The type is skipped entirely when the processor instructions have no metadata entry for
        // it, or when the package has no matching metadata file. A package without pages or
        // without component presentations therefore passes through.
        MetaData metaData = processorInstructions.getMetaData(type);
        MetaDataFile metaDataFile = null;
        if (metaData != null) {
            metaDataFile = data.getMetaData(type, metaData.getName());
        }

        if (metaDataFile != null) {
            // Loop sections
            Section section = processorInstructions.getSection(type);
            // getSection(type) is passed on without a null check, so a section must exist whenever
            // the type's metadata file does.
            processSection(section, metaDataFile);
        }
    }

    /**
     * Processes all items in the supplied section, recursively processing child sections as well.
     *
     * @param section      section to process
     * @param metaDataFile metadata to use for processing the items
     * @throws ProcessingException if an item cannot be processed
     */
    private void processSection(Section section, MetaDataFile metaDataFile) throws ProcessingException {
        Iterator<MetaKey> sectionItemsIterator = section.getFileItems();
        log.debug("Processing section {}", section.getName());

        while (sectionItemsIterator.hasNext()) {
            // The thread heartbeat is registered with 900 before every item, so it keeps being
            // refreshed while a long section is processed.
            HeartbeatGenerator.registerThreadHeartbeat(900);
            Object item = sectionItemsIterator.next();
            processItem(item, metaDataFile);
        }

        // Subsections are processed depth first, after the section's own items, all against the
        // same metadata file.
        for (Section subSection : section.getSubSections()) {
            processSection(subSection, metaDataFile);
        }
    }


    /**
     * Items that are neither a ComponentPresentationKey nor a PageKey are ignored. For either
     * kind, null or empty render-added metadata means no worker is created.
     */
    private void processItem(Object item, MetaDataFile metaDataFile) throws ProcessingException {
        if (item instanceof ComponentPresentationKey) {
            ComponentPresentationKey componentPresentationKey = (ComponentPresentationKey) item;
            ComponentPresentation componentPresentation = (ComponentPresentation) metaDataFile.getMetaData(componentPresentationKey);

            String renderAddedMD = componentPresentation.getRenderAddedMetaData();
            if (StringUtils.isNotEmpty(renderAddedMD)) {
                ExtensionData extensionData = new ExtensionData();
                ComponentKey componentKey = componentPresentation.getComponentKey();
                extensionData.setPublicationId(componentKey.getId().getPublicationId());
                extensionData.setContent(renderAddedMD);

                // Create the URI from the component key and the template Key, separating it with a _
                try {
                    // The component id is parsed into a TCMURI and turned back into a string, and
                    // the template id is appended after an underscore, giving "<component
                    // URI>_<template id>".
                    TCMURI tcmURI = new TCMURI(componentKey.getId().toString());
                    extensionData.setObjectKey(tcmURI.toString() + "_" + componentPresentation.getTemplateKey().getId().toString());
                } catch (ParseException e) {
                    // A parse failure stops processing with a ProcessingException that keeps only
                    // the original message, not the cause.
                    throw new ProcessingException(e.getMessage());
                }

                TransactionLog transactionLog = LocalThreadTransaction.get();
                // The worker takes its transaction id from the same log it is added to, and runs
                // in DEPLOY mode.
                transactionLog.addTransactionWorker(new ExtensionDataWorker(transactionLog.getTransactionId(), extensionData, TransactionLogItemWorker.DeployMode.DEPLOY));
            }

        } else if (item instanceof PageKey) {
            PageKey pageKey = (PageKey) item;
            Page page = (Page) metaDataFile.getMetaData(pageKey);

            String renderAddedMD = page.getRenderAddedMetaData();
            if (StringUtils.isNotEmpty(renderAddedMD)) {
                ExtensionData extensionData = new ExtensionData();

                // Pages are keyed by their page id string alone, while component presentations
                // combine the component and template ids.
                extensionData.setPublicationId(page.getId().getPublicationId());
                extensionData.setObjectKey(page.getId().toString());
                extensionData.setContent(renderAddedMD);

                TransactionLog transactionLog = LocalThreadTransaction.get();
                transactionLog.addTransactionWorker(new ExtensionDataWorker(transactionLog.getTransactionId(), extensionData, TransactionLogItemWorker.DeployMode.DEPLOY));
            }
        }


    }
}
