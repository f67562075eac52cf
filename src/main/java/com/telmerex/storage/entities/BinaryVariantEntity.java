/*
 * Serializable view of one binary variant: its owning BinaryMeta, a description, path, URL, binary
 * type, structure group id and a component flag, each readable and settable.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryMeta;

import java.io.Serializable;

public interface BinaryVariantEntity extends Serializable {

    public BinaryMeta getBinaryMeta();

    public void setBinaryMeta(BinaryMeta binaryMeta);

    public String getDescription();

    public void setDescription(String description);

    public String getPath();

    public void setPath(String path);

    public String getUrl();

    public void setUrl(String url);

    public boolean isComponent();

    public void setComponent(boolean component);

    public String getBinaryType();

    public void setBinaryType(String binaryType);

    public String getStructureGroupId();

    public void setStructureGroupId(String structureGroupId);

    /**
     * Publication, binary and variant ids have no setters here, so through this interface they can
     * only be read.
     */
    public int getPublicationId();

    public int getBinaryId();

    public String getVariantId();
}
