/*
 * Builds a storage Configuration once, in the constructor, and hands it out through
 * getConfiguration. It first asks XMLConfigurationReader for the storage configuration file. If
 * that read throws, it falls back to the legacy broker file on the classpath, parses it, turns it
 * into storage format with an XSLT stylesheet, and reads the result checked against the storage
 * schema. After a successful fallback, the transformed XML is also saved beside the broker file on
 * a best-effort basis.
 */
package com.telmerex.storage;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StorageConfigurationLoader
{
    private static final Logger log = LoggerFactory.getLogger(StorageConfigurationLoader.class);

    /**
     * The first and third names are the files the public constructor uses; the stylesheet is
     * always fetched from the classpath, and the schema path is handed to the reader to validate
     * the transformed output.
     */
    private static final String STORAGE_CONFIG_FILENAME = "cd_storage_conf.xml";
    private static final String STORAGE_SCHEMA_FILENAME = "schemas/cd_storage_conf.xsd";
    private static final String BROKER_CONFIG_FILENAME = "cd_broker_conf.xml";
    private static final String STORAGE_XSLT_FILENAME = "cd_storage_conf.xsl";

    private String brokerConfigurationFile;
    private String storageConfigurationFile;
    /**
     * Set by whichever load path succeeds; because a failed load throws out of the constructor,
     * every constructed loader has been through one successful read.
     */
    private Configuration loadedConfiguration;

    public StorageConfigurationLoader() throws ConfigurationException
    {
        this(STORAGE_CONFIG_FILENAME, BROKER_CONFIG_FILENAME);
    }

    /**
     * Loading runs eagerly here, so when both the storage read and the fallback fail, the
     * ConfigurationException aborts construction.
     */
    protected StorageConfigurationLoader(String storageConfigurationFile, String brokerConfigurationFile)
            throws ConfigurationException
    {
        this.storageConfigurationFile = storageConfigurationFile;
        this.brokerConfigurationFile = brokerConfigurationFile;

        loadConfiguration();
    }

    private void loadConfiguration() throws ConfigurationException
    {
        XMLConfigurationReader configurationReader = new XMLConfigurationReader();

        try
        {
            log.debug("Attempt loading default storage configuration file");
            // Any ConfigurationException from this read, whether for a missing file or a malformed
            // one, sends control to the broker fallback; the first error is only logged, not
            // chained.
            loadedConfiguration = configurationReader.readConfiguration(storageConfigurationFile);
        }
        catch (ConfigurationException e)
        {
            log.warn("There was no Storage configuration present, looking for legacy broker configuration: {}",
                    e.getMessage());
            handleBrokerConfiguration();
        }
    }

    private void handleBrokerConfiguration() throws ConfigurationException
    {
        log.debug("Attempt loading legacy broker configuration");
        try
        {
            // Resolved through this class's class loader, so the broker file must be on the
            // classpath; a null stream means it is absent.
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(brokerConfigurationFile);

            if (inputStream == null)
            {
                log.error("Broker configuration could not be found on the classpath");
                throw new ConfigurationException("Broker configuration could not be found on the classpath");
            }

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities while parsing the broker configuration
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // XInclude processing and entity-reference expansion are also switched off, so the
            // parsed DOM reflects the file as written.
            builderFactory.setXIncludeAware(false);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            Document brokerDocument = documentBuilder.parse(inputStream);

            InputStream styleSheet = getClass().getClassLoader().getResourceAsStream(STORAGE_XSLT_FILENAME);
            Source xsltSource = new StreamSource(styleSheet);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer brokerTransformer = transformerFactory.newTransformer(xsltSource);

            StringWriter outputWriter = new StringWriter();

            // The result is buffered in a StringWriter so the same text can both be read as
            // configuration and be saved to disk.
            brokerTransformer.transform(new DOMSource(brokerDocument), new StreamResult(outputWriter));

            XMLConfigurationReader configurationReader = new XMLConfigurationReader();
            // If the transformed XML fails schema validation, the ConfigurationException escapes
            // before anything is written to disk.
            loadedConfiguration = configurationReader.readConfiguration(new InputSource(new StringReader(outputWriter
                    .toString())), STORAGE_SCHEMA_FILENAME);

            log.debug("Legacy broker configuration loaded succesfully and transformed to storage configuration format");

            // Saving happens only after the read has succeeded, and a failure here never undoes
            // the loaded configuration.
            writeNewConfigurationToFile(outputWriter.toString());
        }
        catch (ParserConfigurationException e)
        {
            throw new ConfigurationException("Unable to load XML parser for configuration loading", e);
        }
        catch (SAXException e)
        {
            throw new ConfigurationException("Unable to parse input stream given to XML parser", e);
        }
        catch (IOException e)
        {
            throw new ConfigurationException("Unable to load XML input into xml parser", e);
        }
        catch (TransformerConfigurationException e)
        {
            throw new ConfigurationException("Unable to load an XSLT transformer", e);
        }
        catch (TransformerException e)
        {
            throw new ConfigurationException("Unable to transform Broker configuration file", e);
        }
    }
    
    /**
     * Places the copy beside the broker resource: for a broker file at
     * /opt/app/conf/cd_broker_conf.xml it writes /opt/app/conf/cd_storage_conf.xml.transformed.
     * Problems are only logged and never reach the caller.
     */
    private void writeNewConfigurationToFile(String storageConfiguration)
    {
        try 
        {
            URL brokerConfigURL = getClass().getClassLoader().getResource(brokerConfigurationFile);
            if (brokerConfigURL != null) {
                // new File(URI) accepts only file: URIs, so a broker file packed inside a jar
                // throws IllegalArgumentException here, which is caught below.
                File configDir = new File(brokerConfigURL.toURI()).getParentFile();
                // The name comes from the default constant, not from storageConfigurationFile, so
                // a custom storage file name does not change it.
                File configFile = new File(configDir, STORAGE_CONFIG_FILENAME + ".transformed");
                FileWriter fileWriter = new FileWriter(configFile);
                fileWriter.write(storageConfiguration);
                fileWriter.close();
                log.info("Successfully written transformed configuration to: {}", configFile.getAbsolutePath());
            } else {
                log.warn("Could not determine path to write transformed configuration to.");
            }
        } catch (URISyntaxException e) {
            log.warn("Error while determining where to write the transformed configuration to file: {}", e.getMessage());
        } catch (IllegalArgumentException e) {
            log.warn("Error while determining where to write the transformed configuration to file: {}", e.getMessage());
        } catch (IOException e) {
            log.warn("Error while writing transformed configuration to file: {}", e.getMessage());
		}
	}

	/**
	 * Returns the configuration fixed at construction; later calls reload nothing.
	 */
	public Configuration getConfiguration() 
    {
        return loadedConfiguration;
    }
}
