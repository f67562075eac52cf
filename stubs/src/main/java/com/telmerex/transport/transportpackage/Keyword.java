/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a keyword an item is classified with.
 */
package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A keyword of a category: its id, its taxonomy's id, its name and its body (the text it shows).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Keyword {

    @XmlAttribute(name = "Id")
    private String keywordId;

    @XmlAttribute(name = "TaxonomyId")
    private String taxonomyId;

    @XmlAttribute(name = "Name")
    private String keywordName;

    @XmlValue
    private String body;

    public String getKeywordId() {
        return keywordId;
    }

    public void setKeywordId(String keywordId) {
        this.keywordId = keywordId;
    }

    public String getTaxonomyId() {
        return taxonomyId;
    }

    public void setTaxonomyId(String taxonomyId) {
        this.taxonomyId = taxonomyId;
    }

    public String getKeywordName() {
        return keywordName;
    }

    public void setKeywordName(String keywordName) {
        this.keywordName = keywordName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
