/*
 * Serializable base contract for item metadata, extended by ComponentMetaEntity,
 * TemplateMetaEntity and KeywordMetaEntity. It covers identity (namespace, item and publication
 * ids, item type and selector), version numbers, owning publication, title, trustee, the creation,
 * publish and modification dates, custom meta values and related keywords.
 */
package com.telmerex.storage.entities;

import com.telmerex.meta.Category;
import com.telmerex.meta.CustomMeta;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.RelatedKeyword;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface ItemMetaEntity extends Serializable {

    /**
     * No getter pairs with this setter in the interface.
     */
    public void setCustomMeta(CustomMeta customMeta);

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getItemId();

    public void setItemId(int itemId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    /**
     * Version numbers and owning publication are Integer, so they may be null; unboxing one into
     * an int throws NullPointerException.
     */
    public Integer getMajorVersion();

    public void setMajorVersion(Integer majorVersion);

    public Integer getMinorVersion();

    public void setMinorVersion(Integer minorVersion);
    
    public Integer getOwningPublication();
    public void setOwningPublication(Integer owningPublication);

    public int getItemType();

    public void setItemType(int itemType);

    public String getTitle();

    public void setTitle(String title);

    public Date getCreationDate();

    public void setCreationDate(Date creationDate);

    public Date getInitialPublishDate();

    public void setInitialPublishDate(Date initialPublishDate);

    public Date getLastPublishDate();

    public void setLastPublishDate(Date lastPublishDate);

    public String getTrustee();

    public void setTrustee(String trustee);

    /**
     * If this string is passed to ItemTypeSelector.of, null throws IllegalArgumentException and a
     * value matching no selector throws NoSuchElementException.
     */
    public String getItemSelector();

    public void setItemSelector(String itemSelector);

    public Date getModificationDate();

    public void setModificationDate(Date modificationDate);

    public List<CustomMetaValue> getCustomMetaValues();

    public void setCustomMetaValues(List<CustomMetaValue> customMetaValues);

    public List<RelatedKeyword> getRelatedKeywords();

    public void setRelatedKeywords(List<RelatedKeyword> relatedKeywords);

    /**
     * A bare null argument to setRelatedKeywords does not compile, since both overloads accept it;
     * cast to List or Category[] to pick one.
     */
    public void setRelatedKeywords(Category[] relatedKeywords);
}
