package com.telmerex.storage.dao;

/**
 * Enum for different item types
 */
public enum ItemTypeSelector
{
	/**
	 * Arguments are selector name, entity name and item location, in that order; TEMPLATE's
	 * location is "componentpresentationmeta".
	 */
	COMPONENT("component", "ComponentMeta", "componentmeta"),
	TEMPLATE("template", "TemplateMeta", "componentpresentationmeta"),
	KEYWORD("keyword", "KeywordMeta", "keywordmeta"),
	PAGE("page", "PageMeta", "pagemeta");

	public static final String BINARY_ENTITY_NAME = "BinaryMeta";
	public static final String BINARY_ITEM_LOCATION = "binarymeta";
	private final String itemSelector, itemLocation, entityName;

	/**
	 * Creates a selector.
	 *
	 * @param selectorName   item selector name
	 * @param entityName     entity name
	 * @param resultSelector item location
	 */
	private ItemTypeSelector(final String selectorName, final String entityName, final String resultSelector)
	{
		this.itemSelector = selectorName;
		this.entityName = entityName;
		this.itemLocation = resultSelector;
	}

	public String getItemSelector() { return itemSelector; }

	public String getEntityName() { return entityName; }

	public String getItemLocation() { return itemLocation; }

	/**
	 * Returns the numeric item type, or -1 if unknown.
	 */
	public int getItemTypeId()
	{
		// The default branch returns -1 for any constant without a case; all four current
		// constants have one.
		switch (this) //NOSONAR
		{
		case COMPONENT:
			return 16;
		case TEMPLATE:
			return 32;
		case PAGE:
			return 64;
		case KEYWORD:
			return 1024;
		default:
			return -1;
		}
	}

	/**
	 * Concatenation and logging show the lower-case selector, while name() still returns the
	 * constant name.
	 */
	@Override
	public String toString() { return getItemSelector(); }

}
