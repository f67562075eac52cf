/*
 * Shared base for the filesystem DAOs, resolving where a publication's files live and performing
 * the writes and deletes. Each operation first resolves the root with
 * getStorageLocation(publicationId), which appends a pub<id> folder only when isDefault is set,
 * then either works on java.io.File paths through FileUtils or, when an FSEntityManager was passed
 * to the constructor, hands the root and relative path to that manager. Subclasses build relative
 * paths and call persist, persistUTF8File, remove and merge; isDefault is changed through
 * setDefault after construction and affects every later path resolution.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.AbstractBaseDAO;
import com.telmerex.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public abstract class FSBaseDAO extends AbstractBaseDAO {

	private static final String STORAGE_TYPE = "filesystem";

	private Logger log = LoggerFactory.getLogger(FSBaseDAO.class);

	private File storageLocation;

	private FSEntityManager entityManager;

	private boolean isDefault = false;

	/**
	 * @param entityManager
	 *            when set, all file operations are delegated to it
	 */
	public FSBaseDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
		// Every subclass reports the same storage type, filesystem, to AbstractBaseDAO.
		super(storageId, storageName, STORAGE_TYPE);
		this.storageLocation = storageLocation;
		this.entityManager = entityManager;
	}

	/**
	 * The entity manager stays null here, which routes all file operations to direct filesystem
	 * access.
	 */
	public FSBaseDAO(String storageId, String storageName, File storageLocation) {
		super(storageId, storageName, STORAGE_TYPE);
		this.storageLocation = storageLocation;
	}

	/**
	 * True if and only if pub<id> needs to be appended to the given storage location when resolving the location
	 * of a publication.
	 */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public String getBindingName() {
		// Concatenates the id, the literal FS and the name; storageId s1 and storageName main give
		// s1FSmain.
		return storageId + "FS" + storageName;
	}

	protected File getStorageLocation() {
		return storageLocation;
	}

	protected File getStorageLocation(int publicationId) {
		// Example: storage location /data and publication 5 give /data/pub5 when default, and
		// /data itself otherwise, so a non-default storage puts every publication in the same
		// folder.
		if (isDefault) {
			return new File(storageLocation, "pub" + publicationId);
		} else {
			return storageLocation;
		}
	}

	/**
	 * Create/Update a file in the current Storage Location.
	 */
	protected void persist(InputStream input, int publicationId, String relativePath) throws StorageException {
		File storageRoot = getStorageLocation(publicationId);
		// The same publication root is passed to the entity manager so it resolves the relative
		// path the same way as the direct branch.
		if (entityManager == null) {
			File destination = new File(storageRoot, relativePath);
			try {
				FileUtils.copy(input, destination, true);
			} catch (IOException e) {
				// IOExceptions from either branch are wrapped in StorageException, the only
				// checked exception callers see.
				throw new StorageException("IO error creating new file", e);
			}
		} else {
			try {
				entityManager.persist(input, storageRoot, relativePath);
			} catch (IOException e) {
				throw new StorageException("IO error creating new file", e);
			}
		}
	}

	/**
	 * Writes the item metadata document to the storage location of the publication.
	 * 
	 * @throws StorageException
	 */
	protected void persist(Document itemMetaDocument, int publicationId, String relativePath) throws StorageException {
		File storageRoot = getStorageLocation(publicationId);
		if (entityManager == null) {
			File destination = new File(storageRoot, relativePath);
			try {
					// Each failure gets its own StorageException message: unwritable target, no
					// UTF-8 support, or a general write error; the two subclasses are caught
					// before IOException as Java requires.
					FileUtils.writeDocument(itemMetaDocument, destination);
			} catch (FileNotFoundException e) {
				throw new StorageException("Unable to write the item metadata to the storage location: "+storageRoot, e);
			} catch (UnsupportedEncodingException e) {
				throw new StorageException("The system has no support for UTF-8 character encoding", e);
			} catch (IOException e) {
				throw new StorageException("Unable to persist item metadata, error while writing", e);
			}
		} else {
			try {
				entityManager.persist(itemMetaDocument, storageRoot, relativePath);
			} catch (IOException e) {
				throw new StorageException("Unable to write the item metadata", e);
			}
		}

	}
	
	protected void persist(String inputContent, int publicationId, String relativePath) throws StorageException {
		File storageRoot = getStorageLocation(publicationId);
		if (entityManager == null) {
			File destination = new File(storageRoot, relativePath);
			// Parent folders are created before writing so a relative path with new subfolders,
			// such as dcp/jsp/..., can be written.
			destination.getParentFile().mkdirs();
			try {
				FileUtils.writeFile(destination, inputContent);
			} catch (IOException e) {
				throw new StorageException("IO error writing to file "+destination.getAbsolutePath(), e);
			}
		} else {
			try {
				entityManager.persist(inputContent, storageRoot, relativePath);
			} catch (IOException e) {
				throw new StorageException("IO error writing to file", e);
			}
		}
	}

	protected void persistUTF8File(String inputContent, int publicationId, String relativePath) throws StorageException {
		
		File storageRoot = getStorageLocation(publicationId);
		if (entityManager == null) {
			File destination = new File(storageRoot, relativePath);
			destination.getParentFile().mkdirs();
			try {
				// Unlike persist(String), this goes through writeUTF8File and the entity manager's
				// persistUTF8File, keeping the UTF-8 variant separate in both branches.
				FileUtils.writeUTF8File(destination, inputContent);
			} catch (IOException e) {
				throw new StorageException("IO error writing to UTF8 file "+destination.getAbsolutePath(), e);
			}
		} else {
			try {
				entityManager.persistUTF8File(inputContent, storageRoot, relativePath);
			} catch (IOException e) {
				throw new StorageException("IO error writing to file", e);
			}
		}

	}
	
	protected void persist(byte[] inputContent, int publicationId, String relativePath) throws StorageException {
		// Byte arrays are wrapped in a stream and take the same route as persist(InputStream).
		persist(new ByteArrayInputStream(inputContent), publicationId, relativePath);
	}
	
	protected void remove(int publicationId, String relativePath) throws StorageException {
		File storageRoot = getStorageLocation(publicationId);
		if (entityManager == null) {
			File removedFile = new File(storageRoot, relativePath);
			// A file that does not exist is not an error; nothing is deleted and no exception is
			// thrown.
			if (removedFile.exists()) {
				FileUtils.removeFile(removedFile);
				// Existence is checked again because FileUtils.removeFile gives no result here; a
				// file that survives deletion becomes a StorageException.
				if (removedFile.exists()) {
					throw new StorageException("Could not remove file "+removedFile.getAbsolutePath());
				}
				// Runs only after a confirmed delete, passing the storage root and the deleted
				// file's parent folder to FileUtils.removeEmptyFolders.
				FileUtils.removeEmptyFolders(storageRoot, removedFile.getParentFile());
			}
		} else {
			entityManager.remove(storageRoot, relativePath);
		}
	}

	/**
	 * Returns the entity for merging.
	 * 
	 * @param realFile
	 * @param relativePath
	 * @return File Returns the file for merging
	 */
	protected File merge(File realFile, String relativePath) {
		// Without an entity manager the real file is returned unchanged; otherwise the manager
		// chooses the file to return for the relative path.
		if (entityManager == null) {
			return realFile;
		} else {
			return entityManager.merge(realFile, relativePath);
		}
	}

}
