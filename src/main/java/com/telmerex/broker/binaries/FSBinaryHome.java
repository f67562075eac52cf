package com.telmerex.broker.binaries;

/**
 * Legacy home of binary content, kept by the storage layer's binary content DAO.
 */
@Deprecated
public class FSBinaryHome extends BinaryHomeBaseLegacy {
}
