/*
 * Read-only accessors for an XSLT's content, its template and publication ids, and its
 * modification time.
 */
package com.telmerex.broker.xslt;

public interface XSLT {
    public String getContent();

    public int getComponentTemplateId();

    public int getPublicationId();
    
    public long getLastModified();
}
