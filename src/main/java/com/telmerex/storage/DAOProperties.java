package com.telmerex.storage;

/**
 * A DAOProperties bucket that contains various DAO properties in a convenient bundle.
 */
public class DAOProperties {

    private final int publicationId;
    private final String typeMapping;
    private String storageId;
    private boolean cached = false;
    private String itemExtension;

    /**
     * Only publicationId and typeMapping are fixed; storageId and itemExtension start null until
     * set.
     */
    public DAOProperties(int publicationId, String typeMapping) {
        this.publicationId = publicationId;
        this.typeMapping = typeMapping;
    }

    public String getTypeMapping() {
        return typeMapping;
    }

    public String getStorageId() {
        return storageId;
    }

    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public String getItemExtension() {
        return itemExtension;
    }

    public void setItemExtension(String itemExtension) {
        this.itemExtension = itemExtension;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Builds the caching key to be used when working with DAO classes.
     * It uses the storageId, typeMapping, publicationId and itemExtension.
     *
     * @return the caching key.
     */
    public String generateCachingKey() {
        // Plain concatenation without separators; unset fields appear as "null". Example: "db",
        // "Page", 5, ".html" gives "dbPage5.html".
        return storageId + typeMapping + publicationId + itemExtension;
    }

    @Override
    public String toString() {
        // itemExtension is part of the caching key but is not included here.
        final StringBuilder buffer = new StringBuilder();
        buffer.append("publication=");
        buffer.append(publicationId);
        buffer.append(", typeMapping=");
        buffer.append(typeMapping);
        buffer.append(", storageId=");
        buffer.append(storageId);
        buffer.append(", cached=");
        buffer.append(cached);

        return buffer.toString();
    }
}
