package com.telmerex.linking;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links to a page of a publication, by the URL of its page meta data.
 */
public class PageLink {

    private static final Logger LOG = LoggerFactory.getLogger(PageLink.class);

    private final int publicationId;

    public PageLink(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * @param parameters a query string to add to the URL, or null
     */
    public Link getLink(String pageURI, String anchor, String linkAttributes, String linkText, boolean textOnFail, String parameters) {
        String url = getPageUrl(pageURI);
        if (url != null && StringUtils.isNotEmpty(parameters)) {
            url += "?" + parameters;
        }
        if (url != null && StringUtils.isNotEmpty(anchor)) {
            url += "#" + anchor;
        }
        return new Link(url, linkAttributes, linkText, textOnFail);
    }

    /**
     * @return the URL of the page, or null when the page is not in the storage
     */
    private String getPageUrl(String pageURI) {
        try {
            ItemMeta meta = ((ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META))
                    .findByPrimaryKey(publicationId, new TCMURI(pageURI).getItemId());
            return meta instanceof PageMeta ? ((PageMeta) meta).getUrl() : null;
        } catch (ParseException | StorageException e) {
            LOG.error("Unable to resolve a link to page " + pageURI, e);
            return null;
        }
    }
}
