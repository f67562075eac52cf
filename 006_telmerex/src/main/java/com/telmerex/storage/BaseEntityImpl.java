package com.telmerex.storage;

import java.io.Serializable;

import javax.persistence.Transient;

public abstract class BaseEntityImpl implements Serializable, BaseEntity
{
    private static final long serialVersionUID = 6116772864548823961L;

    private String entityName;

    public BaseEntityImpl()
    {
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
}
