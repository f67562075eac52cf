/*
 * Value object describing one link target: the publication, page, component, component template
 * with its priority, the anchor and the page URL. Equality and hashing use the publication, page,
 * component and template ids plus the anchor, so template priority and page URL do not tell two
 * links apart.
 */
package com.telmerex.storage.mapper;

import com.telmerex.linking.LinkInfo;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

public class LinkInfoImpl implements LinkInfo, ObjectSizeProvider {

    private int anchor;


    private int publicationId;
    private int componentTemplatePriority;
    private int componentTemplateId;
    private int componentId;
    private int pageId;
    private String pageURL;

    public LinkInfoImpl(int publicationId, int pageId, int componentId, int componentTemplateId, int componentTemplatePriority, int anchor, String pageURL) {
        this.publicationId = publicationId;
        this.pageId = pageId;
        this.componentId = componentId;
        this.componentTemplateId = componentTemplateId;
        this.componentTemplatePriority = componentTemplatePriority;
        this.anchor = anchor;
        this.pageURL = pageURL;
    }

    /**
     * Leaves all ids at 0 and the URL null, to be filled through the setters.
     */
    public LinkInfoImpl() {}

    /**
     * Estimated as a fixed 36 plus what ObjectSize.sizeofString reports for the page URL.
     */
    public int getObjectSize() {
        int size = 36 + ObjectSize.sizeofString(pageURL);
        return size;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public int getComponentTemplatePriority() {
        return componentTemplatePriority;
    }

    public void setComponentTemplatePriority(int componentTemplatePriority) {
        this.componentTemplatePriority = componentTemplatePriority;
    }

    public int getComponentTemplateId() {
        return componentTemplateId;
    }

    public void setComponentTemplateId(int componentTemplateId) {
        this.componentTemplateId = componentTemplateId;
    }

    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public String getPageURL() {
        return pageURL;
    }

    public void setPageURL(String pageURL) {
        this.pageURL = pageURL;
    }

    public int getAnchor() {
        return anchor;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }


    public boolean equals(Object o) {

        // Any LinkInfo implementation can equal this one; null and other types fail the instanceof
        // test and give false.
        if (o instanceof LinkInfo) {
            LinkInfo second = (LinkInfo) o;

            // Compares the publication, page, component, template and anchor in turn and stops at
            // the first difference; template priority and page URL are ignored.
            if (getPublicationId() != second.getPublicationId())  {
                return false;
            }

            if(getPageId() != second.getPageId()) {
                return false;
            }

            if(getComponentId() != second.getComponentId()) {
                return false;
            }

            if(getComponentTemplateId() != second.getComponentTemplateId()) {
                return false;
            }

            if(getAnchor() != second.getAnchor()) {
                return false;
            }

            return true;
        }
        else {
            return false;
        }
    }

    public int hashCode() {
        // Sums exactly the fields that equals compares, so equal links hash alike. Example: anchor
        // 0, publication 1, template 2, component 3 and page 4 give 10; sums past the int range
        // wrap around.
        return this.anchor + this.publicationId + this.componentTemplateId + this.componentId + this.pageId;
    }


    public String toString() {
        // The page URL appears under the label path.
        return "LinkInfoImpl[publicationId=" + publicationId + ";pageId=" + pageId + ";componentId=" + componentId
                + ";componentTemplateId=" + componentTemplateId + ";componentTemplatePriority=" + componentTemplatePriority
                + ";anchor=" + anchor + ";path=" + pageURL + "]";
    }
}
