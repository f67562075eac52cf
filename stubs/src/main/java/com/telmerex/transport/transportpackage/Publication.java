/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the publication a package belongs to.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A publication's id ({@code tcm:0-<publication>-1}), title, key and the paths and URLs of its pages and
 * multimedia.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Publication {

    @XmlAttribute(name = "Id")
    private TCMURI publicationId;

    @XmlElement(name = "Title")
    private String title;

    @XmlElement(name = "Key")
    private String key;

    @XmlElement(name = "PublicationPath")
    private String publicationPath;

    @XmlElement(name = "PublicationUrl")
    private String publicationUrl;

    @XmlElement(name = "MultimediaPath")
    private String multimediaPath;

    @XmlElement(name = "MultimediaUrl")
    private String multimediaUrl;

    public TCMURI getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(TCMURI publicationId) {
        this.publicationId = publicationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPublicationPath() {
        return publicationPath;
    }

    public void setPublicationPath(String publicationPath) {
        this.publicationPath = publicationPath;
    }

    public String getPublicationUrl() {
        return publicationUrl;
    }

    public void setPublicationUrl(String publicationUrl) {
        this.publicationUrl = publicationUrl;
    }

    public String getMultimediaPath() {
        return multimediaPath;
    }

    public void setMultimediaPath(String multimediaPath) {
        this.multimediaPath = multimediaPath;
    }

    public String getMultimediaUrl() {
        return multimediaUrl;
    }

    public void setMultimediaUrl(String multimediaUrl) {
        this.multimediaUrl = multimediaUrl;
    }
}
