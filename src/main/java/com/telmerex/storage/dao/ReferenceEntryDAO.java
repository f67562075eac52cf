package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

/**
 * Data access to reference entry data.
 *
 * @see com.telmerex.storage.ReferenceEntry
 */
public interface ReferenceEntryDAO extends BaseDAO {

	/**
	 * Finds a reference entry based on its primary key. If found returns the
	 * entry, otherwise returns null.
	 *
	 * @param entity The reference entity the find is based on
	 * @return The resulting entry
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public ReferenceEntry findByReference(ReferenceEntry entity) throws StorageException;

	/**
	 * Finds all reference entry entities where the referenced URI equals
	 * provided parameter.
	 *
	 * @param referencedURI URI of the referenced item
	 * @return A list of found reference entry entities
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public List<ReferenceEntry> findByReferencedURI(String referencedURI) throws StorageException;

	/**
	 * Finds all reference entry entities where the referencing URI equals
	 * passed parameter. The order of the returning entries is not guaranteed.
	 *
	 * @param referencingURI URI of the referencing item
	 * @return A list of found reference entry entities
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public List<ReferenceEntry> findByReferencingURI(String referencingURI) throws StorageException;

	/**
	 * Finds all reference entry entities where referencing URI or referenced
	 * URI equals provided parameter. The order of the returning entries is not
	 * guaranteed.
	 *
	 * @param URI URI of the referencing or referenced item
	 * @return A list of found reference entry entities
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public List<ReferenceEntry> findByURI(String URI) throws StorageException;

	/**
	 * Creates a reference entry entity.
	 *
	 * @param entity ReferenceEntry to be persisted
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	@WriteOperation(readOperation = "findByReference", readParamTypes = ReferenceEntry.class, neededParamNames = "reference")
	public void create(@ParameterMeta(name = "reference", type = ParameterType.ENTITY) ReferenceEntry entity)
		throws StorageException;

    /**
     * Remove the reference entry entity identifier by entity parameter.
     *
     * @param entity ReferenceEntry to be deleted.
     * @return Result of the removal.
     * @throws StorageException encapsulate the underlying storage specific exception
     */
    @RemoveOperation(readOperation = "findByReference", readParamTypes = ReferenceEntry.class,
        writeOperation = "create", writeParamTypes = ReferenceEntry.class,
        neededParamNamesToRead = "reference", neededParamNamesToWrite = "#readResult")
    public String remove(@ParameterMeta(name = "reference", type = ParameterType.ENTITY) ReferenceEntry entity)
        throws StorageException;

    /**
     * Remove all reference entry entities identified by referencing parameter.
     *
     * @param referencingURI URI of the referencing item to be removed.
     * @return List of removed reference entries.
     * @throws StorageException encapsulate the underlying storage specific exception
     */
    @RemoveOperation(readOperation = "findByReferencingURI", readParamTypes = String.class,
        writeOperation = "create", writeParamTypes = ReferenceEntry.class,
        neededParamNamesToRead = "referencingURI", neededParamNamesToWrite = "#readResult")
    public List<String> removeReferencingURI(@ParameterMeta(name = "referencingURI") String referencingURI)
        throws StorageException;

    /**
     * Remove all reference entry entities identified by referenced parameter.
     *
     * @param referencedURI URI of the referenced item to be removed.
     * @return List of removed reference entries.
     * @throws StorageException encapsulate the underlying storage specific exception
     */
    @RemoveOperation(readOperation = "findByReferencedURI", readParamTypes = String.class,
        writeOperation = "create", writeParamTypes = ReferenceEntry.class,
        neededParamNamesToRead = "referencedURI", neededParamNamesToWrite = "#readResult")
    public List<String> removeReferencedURI(@ParameterMeta(name = "referencedURI") String referencedURI)
        throws StorageException;
}
