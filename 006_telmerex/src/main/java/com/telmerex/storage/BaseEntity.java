/*
 * Contract for serializable storage entities that expose a primary key and an entity name.
 */
package com.telmerex.storage;

import java.io.Serializable;

public interface BaseEntity extends Serializable
{
    Object getPK();

    void setPK(Object id);

    String getEntityName();
}
