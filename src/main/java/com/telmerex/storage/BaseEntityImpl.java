/*
 * Base for storage entities: records the concrete class name as the entity name and leaves the
 * primary key to each subclass.
 */
package com.telmerex.storage;

import com.telmerex.util.ObjectSize;

import java.io.Serializable;

import javax.persistence.Transient;

public abstract class BaseEntityImpl extends BaseEntity
{
    private static final long serialVersionUID = 6116772864548823961L;

    private String entityName;

    public BaseEntityImpl()
    {
        // getClass() yields the runtime subclass, so a BinaryMeta reports
        // com.telmerex.storage.BinaryMeta rather than this base class.
        this.entityName = this.getClass().getName();
    }

    @Transient
    public abstract Object getPK();

    @Transient
    public void setPK(Object id)
    {
        //Does nothing
    }

    @Override
    public String getEntityName()
    {
        return this.entityName;
    }

    @Override
    public int getObjectSize()
    {
        return ObjectSize.sizeof(this);
    }
}
