/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a component presentation in a package.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A component presentation: its component, its template (with priority and output format), the code page of
 * its content, the binaries it refers to and the metadata its rendering added. Its content is a file in the
 * package's ComponentPresentations folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentPresentation {

    @XmlElement(name = "Component")
    private ComponentKey componentKey;

    @XmlElement(name = "Template")
    private TemplateKey templateKey;

    @XmlElement(name = "CodePage")
    private int codePage;

    @XmlElementWrapper(name = "Binaries")
    @XmlElement(name = "Binary")
    private List<BinaryKey> binaries = new ArrayList<>();

    @XmlElementWrapper(name = "RenderAddedMetaData")
    @XmlAnyElement
    private List<Object> renderAddedMetaData = new ArrayList<>();

    /**
     * @return a new key naming this component presentation, with its template's priority
     */
    public ComponentPresentationKey getKey() {
        ComponentPresentationKey key = new ComponentPresentationKey(componentKey == null ? null : componentKey.getId(),
                templateKey == null ? null : templateKey.getId());
        if (templateKey != null) {
            key.setPriority(templateKey.getPriority());
        }
        return key;
    }

    public ComponentKey getComponentKey() {
        return componentKey;
    }

    public void setComponent(ComponentKey componentKey) {
        this.componentKey = componentKey;
    }

    public TemplateKey getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(TemplateKey templateKey) {
        this.templateKey = templateKey;
    }

    public int getCodePage() {
        return codePage;
    }

    public void setCodePage(int codePage) {
        this.codePage = codePage;
    }

    public List<BinaryKey> getBinaries() {
        return binaries;
    }

    public void setBinaries(List<BinaryKey> binaries) {
        this.binaries = binaries;
    }

    public void addBinaryKey(BinaryKey binaryKey) {
        binaries.add(binaryKey);
    }

    /**
     * @return the render-added metadata written as XML, or null when there is none
     */
    public String getRenderAddedMetaData() {
        return TransportXml.toXml(renderAddedMetaData);
    }

    /**
     * @param renderAddedMetaData the render-added metadata as XML nodes
     */
    public void setRenderAddedMetaData(List<Object> renderAddedMetaData) {
        this.renderAddedMetaData = renderAddedMetaData == null ? new ArrayList<>() : renderAddedMetaData;
    }

    /**
     * @return the component presentation's metadata as the content delivery API sees it
     */
    public com.telmerex.meta.ComponentPresentationMeta getComponentPresentationMetaFacade() {
        return new ComponentPresentationMetaFacade();
    }

    /**
     * The component presentation's metadata, read from the component presentation; it also knows the charset
     * of the content file.
     */
    public class ComponentPresentationMetaFacade implements com.telmerex.meta.ComponentPresentationMeta {

        @Override
        public int getPublicationId() {
            return componentKey == null || componentKey.getId() == null ? 0 : componentKey.getId().getPublicationId();
        }

        @Override
        public int getComponentId() {
            return componentKey == null ? 0 : Facades.itemId(componentKey.getId());
        }

        @Override
        public int getTemplateId() {
            return templateKey == null ? 0 : Facades.itemId(templateKey.getId());
        }

        @Override
        public int getTemplatePriority() {
            return templateKey == null ? 0 : templateKey.getPriority();
        }

        @Override
        public String getContentType() {
            return templateKey == null ? null : templateKey.getType();
        }

        @Override
        public String getEncoding() {
            return getCharsetName();
        }

        /**
         * @return the Java name of the content's code page, or null when it has none or Java does not know it
         */
        public String getCharsetName() {
            return Codepages.charsetName(codePage);
        }
    }
}
