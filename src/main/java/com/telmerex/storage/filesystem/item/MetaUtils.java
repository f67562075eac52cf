/*
 * Collects publication data-root directories into a map that the caller supplies, and reads a
 * file's whole content as a string. The roots come either from the DataRoot attributes of the
 * configuration's Publications children or from the subdirectories of a default root. Neither
 * collector clears the map, so calling both merges their results. Keys are lower-cased, so two
 * paths that differ only in case share one entry, and the later put replaces the earlier File.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions for file-system-related metadata discovery for public content: data roots, URI file names, etc.
 */
public class MetaUtils
{
    private static final Logger LOG = LoggerFactory.getLogger(MetaUtils.class);

    /**
     * Keeps a child's DataRoot only if that path exists on disk, with an empty default when the
     * attribute is absent. The key is the attribute text lower-cased but not canonicalised, so
     * "D:\Data\Pub1" and "d:\data\pub1" end up under one key. If there is no Publications child,
     * the map is left unchanged.
     */
    public static void getDataRootsFromGlobalConfiguration(Configuration global, Map<String, File> pubDirs) throws ConfigurationException
    {
        Configuration pubConfig = global.getChild("Publications");
        if (pubConfig != null)
        {
            List<Configuration> pubConfigurations = pubConfig.getChildren();
            for (Configuration pubConfiguration : pubConfigurations)
            {
                String pubDir = pubConfiguration.getAttribute("DataRoot", "");
                File pubFile = new File(pubDir);
                if (pubFile.exists())
                {
                    pubDirs.put(pubDir.toLowerCase(), pubFile);
                }
            }
        }
    }

    /**
     * Puts every subdirectory of defaultDataRoot into pubDirs, keyed by its lower-cased canonical path.
     *
     * @param defaultDataRoot Where the dirs whose names indicate publication IDs.
     */
    public static void getDirectoriesBelowDefaultDataRoot(File defaultDataRoot, Map<String, File> pubDirs)
    {
        // A root that is missing or is not a directory adds nothing.
        if (defaultDataRoot.exists() && defaultDataRoot.isDirectory())
        {
            File[] defaultDataPubs = defaultDataRoot.listFiles();
            for (File dataPub : defaultDataPubs)
            {
                // Plain files in the root are skipped, so only directories become entries.
                if (dataPub.exists() && dataPub.isDirectory())
                {
                    try
                    {
                        String dataPubDir = dataPub.getCanonicalPath();
                        if (dataPubDir != null)
                        {
                            pubDirs.put(dataPubDir.toLowerCase(), dataPub);
                        }
                    }
                    catch (IOException e)
                    {
                        // A directory whose canonical path can't be resolved is logged and
                        // skipped, and the loop carries on with its siblings.
                        LOG.info("Couldn't get subdir for " + dataPub.getAbsolutePath() + ", reason: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns the text from FileUtils.readFile. A missing file gives the initial empty string
     * instead of an error, while any other read failure is logged and wrapped in a
     * StorageException.
     */
    public static String readURIFromFile(String fullPathName) throws StorageException
    {
        String result = "";
        try
        {
            result = FileUtils.readFile(fullPathName);
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; in the reverse order the code would not compile.
            LOG.debug("Could not find URL Metadata " + fullPathName + ", returning null.");
        }
        catch (IOException e)
        {
            LOG.error("Can't read file " + fullPathName, e);
            throw new StorageException("Can't read file " + fullPathName, e);
        }
        return result;
    }
}
