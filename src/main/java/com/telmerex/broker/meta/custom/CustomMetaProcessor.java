package com.telmerex.broker.meta.custom;

import com.telmerex.broker.StorageException;

import org.w3c.dom.Document;

/**
 * Rewrites the custom metadata document of an item before it is stored.
 */
public interface CustomMetaProcessor {

    Document process(Document customMeta) throws StorageException;
}
