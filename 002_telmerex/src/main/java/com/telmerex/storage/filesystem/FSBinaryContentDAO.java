/*
 * Stores and reads binary file content on disk per publication, writing and deleting through the
 * inherited FSBaseDAO persist and remove helpers. Reads go the other way: the caller gives no
 * path; it is looked up from the binary's BinaryVariant metadata, fetched through a
 * per-publication BinaryVariantDAO that StorageManagerFactory supplies and binaryVariantDAOs
 * caches. Writes and reads both resolve paths against getStorageLocation(publicationId), so a
 * binary is found only if the variant's stored path matches the relative path used when its
 * content was written.
 */
package com.telmerex.storage.filesystem;

import com.google.common.io.Files;
import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileSystem DAO for binary content
 * 
 */
public class FSBinaryContentDAO extends FSBaseDAO implements BinaryContentDAO {

	private final Logger log = LoggerFactory.getLogger(FSBinaryContentDAO.class);

	/**
	 * BinaryVariantDAOs per publication, used to find paths of binaries.
	 */
	private final Map<Integer, BinaryVariantDAO> binaryVariantDAOs = new HashMap<Integer, BinaryVariantDAO>();

	public FSBinaryContentDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
		super(storageId, storageName, storageLocation, entityManager);
	}

	public FSBinaryContentDAO(String storageId, String storageName, File storageLocation) {
		super(storageId, storageName, storageLocation);
	}

	@Override
	public void create(BinaryContent binaryContent, String relativePath) throws StorageException {
		// The byte array is wrapped in a stream so the inherited stream-based persist can either
		// copy it to disk or hand it to the entity manager.
		InputStream input = new ByteArrayInputStream(binaryContent.getContent());
		super.persist(input, binaryContent.getPublicationId(), relativePath);
	}

	@Override
	public void update(BinaryContent binaryContent, String originalRelativePath, String newRelativePath)
			throws StorageException {
		File documentRoot = getStorageLocation(binaryContent.getPublicationId());
		File updateBinaryFile = new File(documentRoot, newRelativePath);

		File oldBinary = new File(documentRoot, originalRelativePath);
		// Both files are resolved under the same publication root, so File.equals compares full
		// paths; for example moving from img/a.png to img/b.png deletes img/a.png first, while an
		// unchanged path is simply written again.
		if (!oldBinary.equals(updateBinaryFile)) {
			super.remove(binaryContent.getPublicationId(), originalRelativePath);
		}

		super.persist(new ByteArrayInputStream(binaryContent.getContent()), binaryContent.getPublicationId(),
				newRelativePath);
	}

	@Override
	public void remove(int publicationId, int binaryId, String variantId, String relativePath) throws StorageException {
		// Only relativePath locates the file; binaryId and variantId play no part in the
		// filesystem removal.
		super.remove(publicationId, relativePath);
	}

	@Override
	public BinaryContent findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException {
		BinaryVariantDAO binaryMetaDAO = getBinaryVariantDAOForPublication(publicationId);
		// A null DAO means the factory could not supply one; this is reported as an error rather
		// than as a missing binary.
		if (binaryMetaDAO == null) {
			throw new StorageException("No BinaryVariantDAO available for publication " + publicationId);
		}
		BinaryVariant binaryVariant = binaryMetaDAO.findByPrimaryKey(publicationId, binaryId, variantId);
		// Null is returned both when no variant metadata exists and when metadata exists but its
		// file is missing on disk.
		if (binaryVariant != null) {

			File documentRoot = getStorageLocation(publicationId);
			File binaryFile = new File(documentRoot, binaryVariant.getPath());
			if (binaryFile.exists()) {
				try {
					byte[] contents = Files.toByteArray(binaryFile);
					return new BinaryContent(publicationId, binaryId, variantId, contents);
				} catch (IOException e) {
					throw new StorageException("Could not read from " + binaryFile.getAbsolutePath(), e);
				}
			}
		}
		return null;
	}

	@Override
	public Collection<BinaryContent> findAll(int publicationId) throws StorageException {
		BinaryVariantDAO binaryMetaDAO = getBinaryVariantDAOForPublication(publicationId);
		if (binaryMetaDAO == null) {
			throw new StorageException("No BinaryVariantDAO available for publication " + publicationId);
		}
		List<BinaryContent> retrieved = new ArrayList<BinaryContent>();

		List<BinaryVariant> binaryMetas = binaryMetaDAO.findAll(publicationId);
		// Variants whose file is missing are skipped, but a single unreadable file aborts the
		// whole call with a StorageException and returns nothing.
		for (BinaryVariant binaryMeta : binaryMetas) {
			File documentRoot = getStorageLocation(publicationId);
			File binaryFile = new File(documentRoot, binaryMeta.getPath());
			if (binaryFile.exists()) {
				try {
					byte[] contents = Files.toByteArray(binaryFile);
					BinaryContent binaryContent = new BinaryContent(publicationId, binaryMeta.getBinaryVariantId()
							.getBinaryId(), binaryMeta.getBinaryVariantId().getVariantId(), contents);
					retrieved.add(binaryContent);
				} catch (IOException e) {
					throw new StorageException("Could not read from " + binaryFile.getAbsolutePath(), e);
				}

			}
		}
		return retrieved;
	}

	/**
	 * Returns the cached DAO when present, otherwise asks StorageManagerFactory. Only non-null
	 * results are cached, so a publication without a DAO is looked up again on every call. A
	 * factory failure is logged and turned into null, which findByPrimaryKey and findAll then
	 * raise as a StorageException.
	 */
	private BinaryVariantDAO getBinaryVariantDAOForPublication(int publicationId) {
		BinaryVariantDAO alreadyFoundDAO = binaryVariantDAOs.get(publicationId);
		if (alreadyFoundDAO != null) {
			return alreadyFoundDAO;
		}

		try {
			BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAO(publicationId,
					StorageTypeMapping.BINARY_VARIANT);
			if (binaryVariantDAO != null) {
				binaryVariantDAOs.put(publicationId, binaryVariantDAO);
			}
			return binaryVariantDAO;
		} catch (StorageException e) {
			log.error("Could not create required BinaryVariantDAO object for pulication " + publicationId, e);
		}
		return null;
	}

	@Override
	public File getStorageLocation(int publicationId) {
		return super.getStorageLocation(publicationId);
	}

}
