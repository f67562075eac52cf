/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the base of the keys that name the items of a package.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A key naming one item of a transport package: its id and, for items with content, the name of its file.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class MetaKey {

    @XmlAttribute(name = "Name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return true when the key's id (in its string form) or its name is the given value
     */
    boolean matches(String idOrName) {
        return idOrName != null && (idOrName.equals(name) || idOrName.equals(String.valueOf(getKeyId())));
    }

    /**
     * @return the id the key names
     */
    abstract TCMURI getKeyId();

    /**
     * @return true when both URIs name the same item, whether or not they spell out the default item type
     */
    static boolean sameItem(TCMURI first, TCMURI second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.getPublicationId() == second.getPublicationId() && first.getItemId() == second.getItemId()
                && first.getItemType() == second.getItemType();
    }
}
