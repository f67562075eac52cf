package com.telmerex.broker.meta;

import com.telmerex.meta.Category;
import com.telmerex.meta.Item;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

/**
  * Impl for Item items
  *
  */
public abstract class ItemImpl implements Item, ObjectSizeProvider {

  private int id;
  private int publicationId;
  //The id of the owning publication, can be different from the actual publication_id if item is shared
  private int owningPublicationId;
  private int majorVersion;
  private int minorVersion;
  private String title;
  private java.util.Date modificationDate;
  private java.util.Date initialPublicationDate;
  private java.util.Date lastPublicationDate;
  private java.util.Date creationDate;
  
  /**
   * Held by reference. The getter and setter share the caller's array without copying, so outside
   * changes show here.
   */
  private Category[] categories;

  public ItemImpl() {
  }
  
  public int getObjectSize() {
    // Base estimate is 132 bytes plus the title's size. A null categories array adds nothing more.
    int size = 33 *4 + ObjectSize.sizeofString(title);
    if (null != categories) {
      // Example: three categories add 16 + 3*4 = 28 bytes, plus each category's own size.
      size += 4 *4 + categories.length *4;  
      for(int i =0; i < categories.length; i++){
        // Every array element must be non-null, since each one is asked for its size.
        size += categories[i].getObjectSize();
      }
    }
    return size;
  }

  /**
  * Get Id.
  * @return int
  */
  public int getId() { return id; }

  /**
  * Set Id.
  * @param value int
  */
  public void setId(int value) { id = value; }

  /**
  * Get Title.
  * @return String
  */
  public String getTitle() { return title; }

  /**
  * Set Title.
  * @param value String
  */
  public void setTitle(String value) {
    title = value;
  }

  /**
  * Get minorVersion.
  * @return int
  */
  public int getMinorVersion() {
return minorVersion;
}

  /**
  * Set minorVersion.
  * @param value int
  */
  public void setMinorVersion(int value) {
    minorVersion = value;
  }

  /**
  * Get majorVersion.
  * @return int
  */
  public int getMajorVersion() {
return majorVersion;
}

  /**
  * Set majorVersion.
  * @param value int
  */
  public void setMajorVersion(int value) {
    majorVersion = value;
  }

  /**
  * Get Modification date.
  * @return date
  */
  public java.util.Date getModificationDate() { return modificationDate; }

  /**
  * Set modification date.
  * @param date
  */
  public void setModificationDate(java.util.Date date) { modificationDate = date; }

  /**
  * Get Initial publication date.
  * @return java.util.Date
  */
  public java.util.Date getInitialPublicationDate() { return initialPublicationDate; }

  /**
  * Set initial publication date.
  * @param date
  */
  public void setInitialPublicationDate(java.util.Date date) { initialPublicationDate = date; }

  /**
  * Get last publication date.
  * @return date
  */
  public java.util.Date getLastPublicationDate() { return lastPublicationDate; }

  /**
  * Set last publication date.
  * @param date
  */
  public void setLastPublicationDate(java.util.Date date) { lastPublicationDate = date; }

  /**
  * Get creation date.
  * @return date
  */
  public java.util.Date getCreationDate() { return creationDate; }

  /**
  * Set creation date.
  * @param date
  */
  public void setCreationDate(java.util.Date date) { creationDate = date; }

  /**
  * Get Publication id.
  * @return int
  */
  public int getPublicationId() { return publicationId; }

  /**
  * Set Publication id.
  * @param value int
  */
  public void setPublicationId(int value) { publicationId = value; }

  /**
  * Get the Owning Publication id.
  * @return int
  */
  public int getOwningPublicationId() { return owningPublicationId; }

  /**
  * Set Owning publication id.
  * @param value int
  */
  public void setOwningPublicationId(int value) { owningPublicationId = value; }

  /**
  * Get Categories.
  * @return Category[]
  */
  public Category[] getCategories() { return categories; }

  /**
  * Set Categories.
  * @param value Category[]
  */
  public void setCategories(Category[] value) { categories = value; }

}
