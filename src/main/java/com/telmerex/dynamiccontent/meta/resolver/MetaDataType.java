package com.telmerex.dynamiccontent.meta.resolver;

/**
 * Types of meta data stored in cache
 * - BinaryMeta
 * - PageMeta
 * - None
 *
 */
public enum MetaDataType {
	BINARY_META("BinaryMeta"),
	NONE("None"),
	PAGE_META("PageMeta");

	private String type;

	MetaDataType(String type) {
		this.type = type;
	}

	/**
	 * Returns the display name, e.g. "BinaryMeta", not the constant name BINARY_META.
	 */
	@Override
	public String toString() {
		return this.type;
	}
}
