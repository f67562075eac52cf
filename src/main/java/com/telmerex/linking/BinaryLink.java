/*
 * Builds a Link to a stored binary variant of one publication, using the URL that storage holds
 * for that variant.
 */
package com.telmerex.linking;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links to a binary (or a variant of it) of a publication, by the URL it was deployed to.
 */
public class BinaryLink {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryLink.class);

    private final int publicationId;

    public BinaryLink(int publicationId) {
        this.publicationId = publicationId;
    }

    public Link getLink(String binaryURI, String variantId, String anchor, String linkText, String linkAttributes, boolean textOnFail) {
        String url = null;
        try {
            // The binary's item id comes from parsing binaryURI, so a malformed URI throws
            // ParseException before any storage lookup.
            BinaryVariant variant = ((BinaryVariantDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.BINARY_VARIANT))
                    .findByPrimaryKey(publicationId, new TCMURI(binaryURI).getItemId(), variantId);
            url = variant == null ? null : variant.getUrl();
        } catch (ParseException | StorageException e) {
            LOG.error("Unable to resolve a link to binary " + binaryURI, e);
        }
        // The anchor is added only to a resolved URL: for example /media/a.pdf with anchor p2
        // becomes /media/a.pdf#p2, while a missing variant stays unresolved.
        if (url != null && StringUtils.isNotEmpty(anchor)) {
            url += "#" + anchor;
        }
        return new Link(url, linkAttributes, linkText, textOnFail);
    }
}
