package com.telmerex.broker;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.StorageManagerFactory;

import java.io.File;

/**
 * Base of the legacy homes whose items lie in a folder of each publication of the default filesystem storage.
 */
@Deprecated
public abstract class FileSystemHome {

    private static final String STORAGE_ROOT = "/Configuration/Global/Storages/Storage[@defaultFilesystem='true']/Root";

    /**
     * @return the name of this home's folder in a publication
     */
    public abstract String getDefaultFolderName();

    /**
     * @return this home's folder of the publication
     * @throws StorageException if no default filesystem storage is configured
     */
    protected File getFolder(int publicationId) throws StorageException {
        Configuration root = ConfigurationHelper.getConfiguration(StorageManagerFactory.getConfiguration(), STORAGE_ROOT);
        if (root == null || !root.hasAttribute("Path")) {
            throw new StorageException("No default filesystem storage with a Root Path is configured");
        }
        return new File(new File(root.getAttribute("Path", null), "pub" + publicationId), getDefaultFolderName());
    }
}
