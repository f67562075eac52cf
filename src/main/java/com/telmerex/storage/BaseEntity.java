package com.telmerex.storage;

import com.telmerex.util.ObjectSizeProvider;

import java.io.Serializable;

import javax.persistence.Transient;

/**
 * Base entity from which all entities used by the persistence layer extend.
 */
public abstract class BaseEntity implements ObjectSizeProvider, Serializable {

  private static final long serialVersionUID = 6116772864548823961L;
  /**
   * The name of the entity.
   */
  private String entityName;

  /**
   * Creates a new instance of this {@linkplain BaseEntity}, setting the entity name as the instance's full class name.
   */
  public BaseEntity() {
    // getClass() gives the runtime subclass, so a BinaryVariant gets
    // "com.telmerex.storage.BinaryVariant".
    this.entityName = getClass().getName();
  }

  /**
   * Gets the entity name.
   *
   * @return the entityName
   */
  public String getEntityName() {
    return entityName;
  }

  /**
   * Gets the primary key of the entity.
   *
   * @return the primary key
   */
  @Transient
  public abstract Object getPK();
}
