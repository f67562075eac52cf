/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a transport package, a folder of XML and content files.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transport package: a folder holding
 * <ul>
 * <li>{@code transaction.xml}, the {@link TransactionHeader};</li>
 * <li>{@code instructions.xml}, the {@link ProcessorInstructions};</li>
 * <li>one meta data file per item type ({@code pages.xml}, {@code components.xml},
 * {@code component_presentations.xml}, {@code binaries.xml}, {@code schemas.xml}, {@code templates.xml},
 * {@code structure_groups.xml}), as the instructions name them;</li>
 * <li>the content files, in the folders {@code Pages}, {@code ComponentPresentations}, {@code Binaries},
 * {@code Schemas}, {@code Templates} and {@code Taxonomies} that the instructions' sections describe.</li>
 * </ul>
 */
public class TransportPackage {

    private static final Logger LOG = LoggerFactory.getLogger(TransportPackage.class);

    private static final String TRANSACTION_FILE = "transaction.xml";

    private static final String INSTRUCTIONS_FILE = "instructions.xml";

    /** The meta data file class of each item type. */
    private static final Map<String, Class<? extends MetaDataFile>> META_DATA_TYPES = new LinkedHashMap<>();

    static {
        META_DATA_TYPES.put("Pages", PageMetaData.class);
        META_DATA_TYPES.put("Components", ComponentMetaData.class);
        META_DATA_TYPES.put("ComponentPresentations", ComponentPresentationMetaData.class);
        META_DATA_TYPES.put("Binaries", BinaryMetaData.class);
        META_DATA_TYPES.put("Schemas", SchemaMetaData.class);
        META_DATA_TYPES.put("Templates", TemplateMetaData.class);
        META_DATA_TYPES.put("StructureGroups", StructureGroupMetaData.class);
    }

    private final File location;

    private final TransactionHeader transactionHeader;

    private ProcessorInstructions instructions;

    private final Map<String, MetaDataFile> metaDataFiles = new HashMap<>();

    /**
     * Reads the package in the folder: its transaction header, its instructions and the meta data files they
     * name.
     *
     * @param packageFolder the package folder
     * @throws ProcessingException if the folder or one of its XML files cannot be read
     */
    public TransportPackage(File packageFolder) throws ProcessingException {
        if (!packageFolder.isDirectory()) {
            throw new ProcessingException("No transport package folder at " + packageFolder.getAbsolutePath());
        }
        this.location = packageFolder;
        this.transactionHeader = read(TransactionHeader.class, new File(packageFolder, TRANSACTION_FILE));
        this.instructions = read(ProcessorInstructions.class, new File(packageFolder, INSTRUCTIONS_FILE));
        for (MetaData metaData : instructions.getMetaDataList()) {
            Class<? extends MetaDataFile> fileType = META_DATA_TYPES.get(metaData.getType());
            File file = new File(packageFolder, metaData.getName());
            if (fileType != null && file.isFile()) {
                metaDataFiles.put(metaData.getType(), read(fileType, file));
            }
        }
        LOG.debug("Read transport package {} of transaction {}", packageFolder, getTransactionId());
    }

    /**
     * Starts a new package for the transaction in the work folder; the package's folder is named after the
     * transaction and its control type, e.g. {@code tcm_0-1234-66560.PREPARE}.
     */
    public TransportPackage(File workFolder, TransactionHeader transactionHeader) {
        this.location = new File(workFolder, URIUtils.createFileSafeName(transactionHeader.getTransactionId())
                + "." + transactionHeader.getControlType().name());
        this.transactionHeader = transactionHeader;
        this.instructions = new ProcessorInstructions();
    }

    public File getLocation() {
        return location;
    }

    public TransactionHeader getTransactionHeader() {
        return transactionHeader;
    }

    /**
     * @return the id of the package's transaction
     */
    public TCMURI getTransactionId() {
        return transactionHeader.getTransactionId();
    }

    public ProcessorInstructions getProcessorInstructions() {
        return instructions;
    }

    public void setInstructions(ProcessorInstructions instructions) {
        this.instructions = instructions;
    }

    /**
     * @return the meta data file of the item type, read from the package file of the given name when the
     *         package has not read it yet; null when there is none
     */
    public MetaDataFile getMetaData(String type, String name) {
        MetaDataFile metaDataFile = metaDataFiles.get(type);
        Class<? extends MetaDataFile> fileType = META_DATA_TYPES.get(type);
        File file = name == null ? null : new File(location, name);
        if (metaDataFile == null && fileType != null && file != null && file.isFile()) {
            try {
                metaDataFile = read(fileType, file);
                metaDataFiles.put(type, metaDataFile);
            } catch (ProcessingException e) {
                LOG.error("Unable to read meta data file " + file, e);
            }
        }
        return metaDataFile;
    }

    /**
     * @return the meta data file of the item type, or null
     */
    public MetaDataFile getMetaDataFile(String type) {
        MetaData metaData = instructions.getMetaData(type);
        return getMetaData(type, metaData == null ? null : metaData.getName());
    }

    /**
     * Adds a meta data file to the package under the given file name; the file is written when the package is
     * saved.
     */
    public void addMetaDataFile(MetaDataFile metaDataFile, String name) {
        for (Map.Entry<String, Class<? extends MetaDataFile>> type : META_DATA_TYPES.entrySet()) {
            if (type.getValue().isInstance(metaDataFile)) {
                metaDataFiles.put(type.getKey(), metaDataFile);
                if (instructions.getMetaData(type.getKey()) == null) {
                    instructions.addMetaData(new MetaData(name, type.getKey()));
                }
                return;
            }
        }
        throw new IllegalArgumentException("Not a meta data file of a known type: " + metaDataFile.getClass().getName());
    }

    private static <T> T read(Class<T> type, File file) throws ProcessingException {
        if (!file.isFile()) {
            throw new ProcessingException("The transport package has no file " + file.getAbsolutePath());
        }
        try {
            return type.cast(JAXBUtil.getContext(type).createUnmarshaller().unmarshal(file));
        } catch (JAXBException | ClassCastException e) {
            throw new ProcessingException("Unable to read " + file.getAbsolutePath(), e);
        }
    }
}
