/*
 * Rewrites the storage configuration file in place with an XSLT stylesheet. transformConfiguration
 * resolves the file on the class path. doTransformConfiguration reads it as UTF-8, runs it through
 * the stylesheet that loadResourceFile loads, and, when the result is non-empty, has
 * saveSourceConfig overwrite the original file. Failures are logged rather than thrown to the
 * caller, and the last converted text is kept for getConvertedConfig.
 */
package com.telmerex.storage.configuration;

import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.XSLTProcessor;
import com.telmerex.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The bean is responsible for converting the Storage configuration file with an XSLT stylesheet
 * and writes the result back to the original configuration file
 */
@Component
public class StorageConfigurationTransformer {
    private static final Logger LOG = LoggerFactory.getLogger( StorageConfigurationTransformer.class );

    private static final String STORAGE_CONF_XML = "cd_storage_conf.xml";
    private static final String STORAGE_STYLESHEET_FILE = "xslt/cd_storage_conf.xslt";

    private String configFile;
    private String finalConvertedConfig;

    public void transformConfiguration() {
        try {
            //Fall back to the default configuration file when none is set
            if (StringUtils.isEmpty( configFile )) {
                configFile = STORAGE_CONF_XML;
            }
            // Resolved through the class loader, so configFile is a class-path resource name, not
            // a file path.
            URL url = getClass().getClassLoader().getResource( configFile );
            if (url == null) {
                LOG.error("Could not load storage configuration for " + configFile);
            } else {
                doTransformConfiguration( url );
            }
        } catch (ConfigurationException e) {
            LOG.error("Could not load storage configuration", e );
        }
    }

    private void doTransformConfiguration(URL url) throws ConfigurationException {
        Path path;
        String xmlContent;
        try {
            // The URL must map to a file-system path. For a resource inside an archive, Paths.get
            // throws an unchecked exception, which is not caught here.
            Path configPath = Paths.get( url.toURI() );
            path = configPath.toAbsolutePath();
            xmlContent = new String( Files.readAllBytes(configPath), StandardCharsets.UTF_8);
        } catch (IOException | URISyntaxException e) {
            throw new ConfigurationException("Could not read storage configuration file " + configFile, e);
        }

        String convertedConfig = XSLTProcessor.processXML( xmlContent, loadResourceFile( STORAGE_STYLESHEET_FILE ), Optional.empty() );
        // Stored before the empty check, so getConvertedConfig also reports an empty result.
        this.finalConvertedConfig = convertedConfig;

        if (StringUtils.isNotEmpty( convertedConfig )) {
            // WRITE with TRUNCATE_EXISTING and no CREATE: the existing file's contents are
            // replaced, and a missing file is not created.
            saveSourceConfig( path, convertedConfig, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING );
        } else {
            throw new ConfigurationException("Error transforming storage configuration.");
        }
    }

    private String loadResourceFile(String filePath) throws ConfigurationException {
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream( filePath );

        if (inputStream == null) {
            throw new ConfigurationException( "Error loading resource '" + filePath + "'." );
        }

        try (
                InputStreamReader isReader = new InputStreamReader( inputStream, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader( isReader )
        ) {
            // Lines are joined with no separator, so "<a>" and "</a>" on two lines become
            // "<a></a>". Closing the reader also closes the resource stream.
            return reader.lines().collect( Collectors.joining( "" ) );

        } catch (IOException e) {
            throw new ConfigurationException( "Error loading internal resource '" + filePath + "'.", e );
        }
    }

    private void saveSourceConfig(Path path, String config, OpenOption... options) {
        if (path != null) {
            try {
                // A write failure is only logged, so transformConfiguration completes without
                // error even when the file was not written.
                Files.write( path, config.getBytes( StandardCharsets.UTF_8 ), options );
            } catch (IOException e) {
                LOG.warn( "Could not save converted file.", e );
            }
        } else {
            LOG.warn( "Could not save converted configuration: could not detect output path." );
            LOG.trace( config );
        }
    }

    /**
     * Must be set before transformConfiguration runs. If transformConfiguration runs while it is
     * empty, it is set to the default name.
     */
    protected void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    protected String getConvertedConfig() {
        return finalConvertedConfig;
    }
}
