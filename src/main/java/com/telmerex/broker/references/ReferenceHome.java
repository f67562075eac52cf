package com.telmerex.broker.references;

import com.telmerex.broker.StorageException;

/**
 * Interface for data access operations on references.
 */
@Deprecated
public interface ReferenceHome {
    /**
     * Finds a reference by its internal value object properties.
     * @param reference value object containing property values to find in
     * the back store.
     * @return value object containing properties found in the back store
     * for the reference provided if any, null if none found.
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public Reference findByReference(Reference reference) throws StorageException;

    /**
     * Finds all references where requested URI is a referenced item.
     * @param referencedURI URI of a referenced item.
     * @return references array containing all reference properties found for the parameters
     * provided, null if none found.
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public Reference[] findByReferencedURI(String referencedURI) throws StorageException;

    /**
     * Finds all references where requested URI is a referencing item.
     * @param referencingURI URI of a referencing item.
     * @return reference array containing all reference properties found for the parameters
     * provided, null if none found.
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public Reference[] findByReferencingURI(String referencingURI) throws StorageException;

    /**
     * Finds all references for a particular item URI.
     * @param referencingURI URI of a referencing/referenced item.
     * @return reference array containing all reference properties found for the parameters
     * provided, null if none found.
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public Reference[] findByURI(String referencingURI) throws StorageException;

    /**
     * Creates a reference.
     * @param reference value object containing property values of a reference to be saved
     * into the back store.
     * @throws com.telmerex.broker.StorageException if the creation fails
     */
    public void create(Reference reference) throws StorageException;

    /**
     * Removes a reference object.
     * @param value value object of the reference to be removed.
     * @return reference URI for the reference removed.
     * @throws com.telmerex.broker.StorageException if the removal fails
     */
    public String remove(Reference value) throws StorageException;

    /**
     * Removes all references for a particular referencing item URI.
     * @param referencingURI URI of a referencing item.
     * @return reference URIs for the references removed.
     * @throws com.telmerex.broker.StorageException if the removal fails
     */
    public String[] removeReferencingURI(String referencingURI) throws StorageException;

    /**
     * Removes all references for a particular referenced item URI.
     * @param referencedURI URI of a referenced item.
     * @return reference URIs for the references removed.
     * @throws com.telmerex.broker.StorageException if the removal fails
     */
    public String[] removeReferencedURI(String referencedURI) throws StorageException;

}
