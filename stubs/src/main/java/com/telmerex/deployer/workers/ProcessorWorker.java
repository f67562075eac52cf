/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the worker that runs one phase of deploying a package.
 */
package com.telmerex.deployer.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.taxonomies.StructureGroupCMTransformer;
import com.telmerex.broker.taxonomies.TaxonomyCMTransformer;
import com.telmerex.deployer.Deployer;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.ProcessorPhase;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.transaction.TransactionLog;
import com.telmerex.storage.transaction.TransactionSource;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.ComponentMetaData;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.MetaKey;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Publication;
import com.telmerex.transport.transportpackage.Schema;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.StructureGroupKey;
import com.telmerex.transport.transportpackage.StructureGroupMetaData;
import com.telmerex.transport.transportpackage.TaxonomyKey;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one phase of deploying a transport package. For the package's action it runs the processors that
 * cd_deployer_conf.xml gives for the phase; in the processing phase of a Deploy or Undeploy package it first hands
 * each item to {@link DeploymentHandler}, as the host's own deploy modules do. Everything the phase adds to the
 * transaction is collected in a transaction log of its own, which is on the thread while the phase runs.
 */
public class ProcessorWorker {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessorWorker.class);

    /** The item types of the {@link TCDURI}s that {@link DeploymentHandler} finds its handlers by. */
    private static final long PUBLICATION = 1L;
    private static final long STRUCTURE_GROUP = 4L;
    private static final long SCHEMA = 8L;
    private static final long TEMPLATE = 160L;
    private static final long COMPONENT_PRESENTATION = 73014444080L;
    private static final long COMPONENT = 206158430224L;
    private static final long BINARY = 481036337168L;
    private static final long PAGE = 1168231104576L;
    private static final long TAXONOMY = 281474976710720L;

    private final TransportPackage transportPackage;

    private final ProcessorPhase phase;

    private final File transactionsFolder;

    /**
     * @param transportPackage the package
     * @param phase the phase to run
     * @param transactionsFolder the folder where the deployer keeps its transactions
     */
    public ProcessorWorker(TransportPackage transportPackage, ProcessorPhase phase, File transactionsFolder) {
        this.transportPackage = transportPackage;
        this.phase = phase;
        this.transactionsFolder = transactionsFolder;
    }

    /**
     * Runs the phase.
     *
     * @param deployerTransaction the deployer transaction the package belongs to
     * @return the log of what the phase added to the transaction: its workers, to be run at commit
     * @throws ProcessingException if an item or a module fails
     */
    public TransactionLog doWork(DeployerTransaction deployerTransaction) throws ProcessingException {
        String action = getAction();
        TransactionLog phaseLog = new TransactionLog(transportPackage.getTransactionId().toString(),
                TransactionSource.DEPLOYER);
        phaseLog.setTransactionFolder(transactionsFolder);
        phaseLog.setDeployerTransaction(deployerTransaction);

        TransactionLog outerLog = LocalThreadTransaction.get();
        LocalThreadTransaction.set(phaseLog);
        try {
            LOG.debug("Running phase {} of the {} package {}", phase.getConfigurationName(), action,
                    transportPackage.getLocation());
            if (phase == ProcessorPhase.PROCESSING && "Deploy".equals(action)) {
                deployItems();
            } else if (phase == ProcessorPhase.PROCESSING && "Undeploy".equals(action)) {
                undeployItems();
            }
            for (Processor processor : Processor.getProcessors(Deployer.getConfiguration(), action, phase)) {
                processor.process(transportPackage);
            }
        } catch (StorageException e) {
            throw new ProcessingException("Unable to " + action.toLowerCase() + " an item of package "
                    + transportPackage.getLocation(), e);
        } finally {
            LocalThreadTransaction.set(outerLog);
        }
        return phaseLog;
    }

    private String getAction() {
        String action = transportPackage.getProcessorInstructions().getAction();
        return action == null ? "Deploy" : action;
    }

    // --- Deploy -------------------------------------------------------------------------------------------------

    private void deployItems() throws ProcessingException, StorageException {
        ProcessorInstructions instructions = transportPackage.getProcessorInstructions();
        deployPublication(instructions.getPublication());
        deployStructureGroups();
        deploySection("Schemas");
        deploySection("Templates");
        deploySection("Taxonomies");
        // a binary's metadata comes with default component metadata, which its component's own then replaces
        deploySection("Binaries");
        deployComponents();
        deploySection("ComponentPresentations");
        deploySection("Pages");
    }

    private void deployPublication(Publication publication) throws StorageException {
        if (publication == null || publication.getPublicationId() == null) {
            return;
        }
        int publicationId = publication.getPublicationId().getItemId();
        com.telmerex.storage.Publication storagePublication = new com.telmerex.storage.Publication();
        storagePublication.setId(publicationId);
        storagePublication.setTitle(publication.getTitle());
        storagePublication.setKey(publication.getKey());
        storagePublication.setPublicationPath(publication.getPublicationPath());
        storagePublication.setPublicationUrl(publication.getPublicationUrl());
        storagePublication.setMultimediaPath(publication.getMultimediaPath());
        storagePublication.setMultimediaUrl(publication.getMultimediaUrl());
        DeploymentHandler.deploy(new TCDURI(publicationId, PUBLICATION, publicationId), storagePublication);
    }

    /**
     * Deploys all structure groups of the package at once, as the structure group tree of their publication.
     */
    private void deployStructureGroups() throws ProcessingException, StorageException {
        MetaData metaData = transportPackage.getProcessorInstructions().getMetaData("StructureGroups");
        MetaDataFile metaDataFile = transportPackage.getMetaDataFile("StructureGroups");
        if (metaData == null || !(metaDataFile instanceof StructureGroupMetaData)
                || ((StructureGroupMetaData) metaDataFile).getStructureGroups().isEmpty()) {
            return;
        }
        TCMURI first = ((StructureGroupMetaData) metaDataFile).getStructureGroups().get(0).getId();
        File file = new File(transportPackage.getLocation(), metaData.getName());
        List<Keyword> structureGroups = new StructureGroupCMTransformer().transformStructureGroup(file);
        DeploymentHandler.deploy(uri(first, STRUCTURE_GROUP), structureGroups, file);
    }

    /**
     * Deploys the components' metadata; components have no file, so no section lists them.
     */
    private void deployComponents() throws StorageException {
        MetaDataFile metaDataFile = transportPackage.getMetaDataFile("Components");
        if (metaDataFile instanceof ComponentMetaData) {
            for (Component component : ((ComponentMetaData) metaDataFile).getComponents()) {
                DeploymentHandler.deploy(uri(component.getId(), COMPONENT), component);
            }
        }
    }

    private void deploySection(String type) throws ProcessingException, StorageException {
        Section section = transportPackage.getProcessorInstructions().getSection(type);
        if (section != null) {
            deploySection(section, transportPackage.getMetaDataFile(type));
        }
    }

    private void deploySection(Section section, MetaDataFile metaDataFile) throws ProcessingException, StorageException {
        Iterator<MetaKey> keys = section.getFileItems();
        while (keys.hasNext()) {
            MetaKey key = keys.next();
            File file = new File(transportPackage.getLocation(), section.getPath() + File.separator + key.getName());
            Object metaData = metaDataFile == null ? null : metaDataFile.getMetaData(key);
            deployItem(key, metaData, file);
        }
        for (Section subSection : section.getSubSections()) {
            deploySection(subSection, metaDataFile);
        }
    }

    private void deployItem(MetaKey key, Object metaData, File file) throws ProcessingException, StorageException {
        if (key instanceof PageKey) {
            Page page = required(Page.class, metaData, key);
            DeploymentHandler.deploy(uri(page.getId(), PAGE), page, file, references(page.getBinaries()));
        } else if (key instanceof ComponentPresentationKey) {
            ComponentPresentation componentPresentation = required(ComponentPresentation.class, metaData, key);
            DeploymentHandler.deploy(componentPresentationUri((ComponentPresentationKey) key), componentPresentation,
                    file, references(componentPresentation.getBinaries()));
        } else if (key instanceof BinaryKey) {
            Binary binary = required(Binary.class, metaData, key);
            DeploymentHandler.deploy(binaryUri(binary.getId(), binary.getVariantId()), binary, file);
        } else if (key instanceof SchemaKey) {
            DeploymentHandler.deploy(uri(((SchemaKey) key).getId(), SCHEMA), key, file);
        } else if (key instanceof TemplateKey) {
            DeploymentHandler.deploy(uri(((TemplateKey) key).getId(), TEMPLATE), key, file);
        } else if (key instanceof TaxonomyKey) {
            TaxonomyKey taxonomyKey = (TaxonomyKey) key;
            boolean usedForIdentification = Boolean.parseBoolean(taxonomyKey.getUseForIdentification());
            List<Keyword> keywords = new TaxonomyCMTransformer(new HashMap<>(), usedForIdentification)
                    .transformTaxonomy(file);
            DeploymentHandler.deploy(uri(taxonomyKey.getId(), TAXONOMY), keywords, file);
        } else {
            LOG.warn("No deployment for {} in package {}", key.getClass().getSimpleName(), transportPackage.getLocation());
        }
    }

    private <T> T required(Class<T> type, Object metaData, MetaKey key) throws ProcessingException {
        if (!type.isInstance(metaData)) {
            throw new ProcessingException("The package has no " + type.getSimpleName() + " metadata for the file "
                    + key.getName());
        }
        return type.cast(metaData);
    }

    /**
     * @return the binaries an item refers to, as the references the deployment handler records for it; null when
     *         it refers to none, so that no references are recorded
     */
    private static Set<TCDURI> references(List<BinaryKey> binaries) {
        if (binaries == null || binaries.isEmpty()) {
            return null;
        }
        Set<TCDURI> references = new HashSet<>();
        for (BinaryKey binary : binaries) {
            references.add(binaryUri(binary.getUri(), binary.getVariantId()));
        }
        return references;
    }

    // --- Undeploy -----------------------------------------------------------------------------------------------

    private void undeployItems() throws StorageException {
        Iterator<Object> arguments = transportPackage.getProcessorInstructions().getArguments();
        while (arguments.hasNext()) {
            Object argument = arguments.next();
            TCDURI itemURI = undeployUri(argument);
            if (itemURI != null) {
                DeploymentHandler.undeploy(itemURI);
            } else {
                LOG.warn("No undeployment for {} in package {}", argument, transportPackage.getLocation());
            }
        }
    }

    private static TCDURI undeployUri(Object argument) {
        if (argument instanceof PageKey) {
            return uri(((PageKey) argument).getId(), PAGE);
        } else if (argument instanceof ComponentPresentationKey) {
            return componentPresentationUri((ComponentPresentationKey) argument);
        } else if (argument instanceof ComponentKey) {
            return uri(((ComponentKey) argument).getId(), COMPONENT);
        } else if (argument instanceof BinaryKey) {
            return binaryUri(((BinaryKey) argument).getUri(), ((BinaryKey) argument).getVariantId());
        } else if (argument instanceof Schema) {
            return uri(((Schema) argument).getId(), SCHEMA);
        } else if (argument instanceof SchemaKey) {
            return uri(((SchemaKey) argument).getId(), SCHEMA);
        } else if (argument instanceof TemplateKey) {
            return uri(((TemplateKey) argument).getId(), TEMPLATE);
        } else if (argument instanceof TaxonomyKey) {
            return uri(((TaxonomyKey) argument).getId(), TAXONOMY);
        } else if (argument instanceof StructureGroupKey) {
            return uri(((StructureGroupKey) argument).getId(), STRUCTURE_GROUP);
        }
        return null;
    }

    // --- URIs ---------------------------------------------------------------------------------------------------

    private static TCDURI uri(TCMURI id, long itemType) {
        return new TCDURI(id.getPublicationId(), itemType, id.getItemId());
    }

    private static TCDURI binaryUri(TCMURI id, String variantId) {
        return new TCDURI(id.getPublicationId(), BINARY, id.getItemId(), variantId == null ? "" : variantId);
    }

    private static TCDURI componentPresentationUri(ComponentPresentationKey key) {
        return new TCDURI(key.getComponentId().getPublicationId(), COMPONENT_PRESENTATION,
                new long[] {key.getComponentId().getItemId(), key.getTemplateId().getItemId()}, "");
    }
}
