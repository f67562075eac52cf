package com.telmerex.meta;

/**
 * The metadata of a component presentation: the component and template it combines, the template's priority
 * and the output format of the content.
 */
public interface ComponentPresentationMeta {

    int getPublicationId();

    int getComponentId();

    int getTemplateId();

    /**
     * Gets the priority of the component template, used to choose among the presentations of a component.
     *
     * @return the template priority
     */
    int getTemplatePriority();

    /**
     * Gets the output format of the content (e.g. "HTML Fragment", "XML Document", "JSP Scripting").
     *
     * @return the content type
     */
    String getContentType();

    /**
     * Gets the character encoding of the presentation's content.
     *
     * @return the encoding, or null when it is not known (by default), in which case the platform default applies
     */
    default String getEncoding() {
        return null;
    }
}
