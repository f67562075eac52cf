package com.telmerex.dcp.filters.query;

import javax.xml.transform.Source;

/**
 * The result of a broker query as an XML document, to be rendered with an XSLT template.
 */
public interface XMLQueryResult {

    /**
     * @return the result document, or null when there is none
     */
    Source getXMLTransformSource();
}
