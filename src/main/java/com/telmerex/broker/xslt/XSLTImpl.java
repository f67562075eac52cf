/*
 * Mutable value holder for an XSLT's content with its component template id, publication id and
 * last-modified time; it can be created empty and filled through setters, or filled at once by the
 * four-argument constructor. It also reports an approximate memory footprint through
 * getObjectSize.
 */
package com.telmerex.broker.xslt;

import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

public class XSLTImpl implements XSLT, ObjectSizeProvider {
    private String content;
    private int componentTemplateId;
    private int publicationId;
    private long lastModified;

    public XSLTImpl() {
    }

    public XSLTImpl(String content, int componentTemplateId, int publicationId, long lastModified) {
        this.content = content;
        this.componentTemplateId = componentTemplateId;
        this.publicationId = publicationId;
        this.lastModified = lastModified;
    }

    @Override
    public int getObjectSize() {
        // Only content varies in size, so the other fields are counted as this fixed amount. The
        // result is 28 plus whatever ObjectSize reports for the content string, so a change to the
        // fields should revisit this figure.
        int sizeOfOtherFields = 28;
        return sizeOfOtherFields + ObjectSize.sizeofString(this.content);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getComponentTemplateId() {
        return componentTemplateId;
    }

    public void setComponentTemplateId(int componentTemplateId) {
        this.componentTemplateId = componentTemplateId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
