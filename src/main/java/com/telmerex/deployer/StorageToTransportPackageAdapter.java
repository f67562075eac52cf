package com.telmerex.deployer;

import com.telmerex.deployer.builders.BinaryBuilder;
import com.telmerex.deployer.builders.ComponentBuilder;
import com.telmerex.deployer.builders.ComponentPresentationBuilder;
import com.telmerex.deployer.builders.PageBuilder;
import com.telmerex.deployer.builders.PublicationBuilder;
import com.telmerex.deployer.builders.SchemaBuilder;
import com.telmerex.deployer.builders.StructureGroupBuilder;
import com.telmerex.deployer.builders.TaxonomyBuilder;
import com.telmerex.deployer.builders.TemplateBuilder;
import com.telmerex.deployer.builders.TransportEntityBuilder;
import com.telmerex.deployer.builders.TransportPackageBuilder;
import com.telmerex.deployer.builders.exceptions.PackageBuilderException;
import com.telmerex.storage.model.undo.UndoStatus;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class which deals with the adaptation of the content from Broker storage in order to be converted later to
 * transport package data.
 *
 */
public class StorageToTransportPackageAdapter {
    private final Logger LOG = LoggerFactory.getLogger(StorageToTransportPackageAdapter.class);
    public static final String META_MAP_KEY = "Meta";
    public static final String CONTENT_MAP_KEY = "Content";
    public static final String ITEMS_MAP_KEY = "ItemList";

    /**
     * One adapter may serve both modes; the same builder instances are used for the Deploy and the
     * Undeploy package.
     */
    private UndoStatus undoStatus;
    private List<TransportEntityBuilder> listEntityBuilders;

    /**
     * Constructor for the StorageToTransportPackageAdapter class which will initialize all builders for all entity types.
     *
     * @param undoStatus An instance of UndoStatus containing the entities on which to execute Undo.
     */
    public StorageToTransportPackageAdapter(UndoStatus undoStatus) {
        this.undoStatus = undoStatus;
        // Every builder is offered every entity. This list order is also the order in which
        // builders write into the package.
        listEntityBuilders = new ArrayList<>();
        listEntityBuilders.add(new BinaryBuilder());
        listEntityBuilders.add(new ComponentBuilder());
        listEntityBuilders.add(new SchemaBuilder());
        listEntityBuilders.add(new TemplateBuilder());
        listEntityBuilders.add(new PageBuilder());
        listEntityBuilders.add(new PublicationBuilder());
        listEntityBuilders.add(new ComponentPresentationBuilder());
        listEntityBuilders.add(new TaxonomyBuilder());
        listEntityBuilders.add(new StructureGroupBuilder());
    }

    /**
     * Gets the transport package based on the deployment mode.
     *
     * @param deployBuilder      The builder which is used to build the transport package.
     * @param deployMode The deployment mode of the Undo transport package.
     * @return An instance of TransportPackage representing the transport package.
     */
    public TransportPackage getTransportPackage(TransportPackageBuilder deployBuilder, String deployMode) throws PackageBuilderException {
        // Any mode other than exactly "Deploy" or "Undeploy" (case-sensitive) yields null.
        TransportPackage transportPackage = null;
        if ("Deploy".equals(deployMode)) {
            transportPackage = getDeployTransportPackage(deployBuilder);
        } else if ("Undeploy".equals(deployMode)) {
            transportPackage = getUndeployTransportPackage(deployBuilder);
        }
        return transportPackage;
    }

    private TransportPackage getDeployTransportPackage(
            TransportPackageBuilder deployBuilder) throws PackageBuilderException {
        // Returns null rather than an empty package when nothing is to be redeployed. Callers must
        // treat null as "no package for this mode".
        if (undoStatus.getEntitiesToDeploy().size() > 0) {
            for (Object o : undoStatus.getEntitiesToDeploy()) {
                processDeploy(o);
            }
            // All entities are fed to the builders first, and only then is content written, so
            // each builder writes its whole collected set at once.
            fillContent(deployBuilder);
            return deployBuilder.saveTransportPackage();
        }
        return null;
    }

    private void processDeploy(Object entity) {
        for (TransportEntityBuilder builder : listEntityBuilders) {
            builder.processDeploy(entity);
        }
    }

    private TransportPackage getUndeployTransportPackage(
            TransportPackageBuilder undeployBuilder) throws PackageBuilderException {
        // Same rule as the deploy side: no entities means null and no package saved.
        if (undoStatus.getEntitiesToUndeploy().size() > 0) {
            for (Object o : undoStatus.getEntitiesToUndeploy()) {
                processUndeploy(o);
            }
            fillContent(undeployBuilder);
            return undeployBuilder.saveTransportPackage();
        }
        return null;
    }

    private void processUndeploy(Object entity) {
        for (TransportEntityBuilder builder : listEntityBuilders) {
            builder.processUndeploy(entity);
        }
    }

    @SuppressWarnings("unchecked")
    private void fillContent(TransportPackageBuilder transportPackageBuilder) {
        // Each builder writes into the same package builder, in list order.
        for (TransportEntityBuilder builder : listEntityBuilders) {
            builder.saveToTransportPackage(transportPackageBuilder);
        }
    }

}
