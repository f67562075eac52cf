package com.telmerex.meta;

import java.util.Date;

/**
 * The Interface Item.
 */
public interface Item {
    /**
     * Gets the ID of the item.
     *
     * @return the ID
     */
    int getId();

    /**
     * Gets a pseudo type of the item.
     *
     * @return the type
     */
    int getType();

    /**
     * Gets the title.
     *
     * @return the title
     */
    String getTitle();

    /**
     * Gets the minor version.
     *
     * @return the minor version
     */
    int getMinorVersion();

    /**
     * Gets the major version.
     *
     * @return the major version
     */
    int getMajorVersion();

    /**
     * Gets the modification date.
     *
     * @return the modification date
     */
    Date getModificationDate();

    /**
     * Gets the initial publication date.
     *
     * @return the initial publication date
     */
    Date getInitialPublicationDate();

    /**
     * Gets the last publication date.
     *
     * @return the last publication date
     */
    Date getLastPublicationDate();

    /**
     * Gets the creation date.
     *
     * @return the creation date
     */
    Date getCreationDate();

    /**
     * Gets the ID of the publication where the item has been published to.
     *
     * @return the ID of the publication
     */
    int getPublicationId();

    /**
     * Gets the ID of the owning publication.
     *
     * @return the ID of the owning publication
     */
    int getOwningPublicationId();

    /**
     * Gets the categories.
     *
     * @return an array containing the categories
     */
    Category[] getCategories();
}
