/*
 * Entity for a NAMESPACES row, with the numeric id as key and a text prefix; getPK hands back that
 * id boxed as an Integer.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.NamespaceEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A namespace of item URIs, by prefix ("tcm" is the default one).
 */
@Entity
@Table(name = "NAMESPACES")
public class Namespace extends BaseEntityImpl implements NamespaceEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until set, since the field has no initialiser and the class declares no constructor.
     */
    private int namespaceId;

    private String prefix;

    @Override
    @Id
    @Column(name = "NAMESPACE_ID")
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    @Override
    @Column(name = "PREFIX")
    public String getPrefix() {
        return prefix;
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns the autoboxed id, so two calls with id 1 give Integer objects that compare equal
     * under equals.
     */
    @Override
    @Transient
    public Object getPK() {
        return namespaceId;
    }
}
