/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the version information of an item.
 */
package com.telmerex.transport.transportpackage;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Who made an item and when, and its version (major) and revision (minor).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionInfo {

    @XmlElement(name = "Author")
    private String author;

    @XmlElement(name = "CreationDate")
    private Date creationDate;

    @XmlElement(name = "Version")
    private int version;

    @XmlElement(name = "Revision")
    private long revision;

    @XmlElement(name = "VersionDate")
    private Date versionDate;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(Date versionDate) {
        this.versionDate = versionDate;
    }
}
