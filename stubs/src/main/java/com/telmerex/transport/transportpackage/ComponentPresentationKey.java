/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the key of a component presentation.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names a component presentation by its component and template, with the template's priority; its name is the
 * presentation's file in the package's ComponentPresentations folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentPresentationKey extends MetaKey {

    @XmlAttribute(name = "ComponentId")
    private TCMURI componentId;

    @XmlAttribute(name = "TemplateId")
    private TCMURI templateId;

    @XmlAttribute(name = "Priority")
    private int priority;

    public ComponentPresentationKey() {
    }

    public ComponentPresentationKey(TCMURI componentId, TCMURI templateId) {
        this.componentId = componentId;
        this.templateId = templateId;
    }

    public TCMURI getComponentId() {
        return componentId;
    }

    public TCMURI getTemplateId() {
        return templateId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    TCMURI getKeyId() {
        return componentId;
    }

    @Override
    boolean matches(String idOrName) {
        return idOrName != null && idOrName.equals(getName());
    }
}
