package com.telmerex.linking;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links to a component: to the page presenting it with the highest template priority, with the given template when
 * one is given, other than the page the link is on when there is another.
 */
public class ComponentLink {

    private static final Logger LOG = LoggerFactory.getLogger(ComponentLink.class);

    private final int publicationId;

    public ComponentLink(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * @param addAnchor whether the URL goes to the position of the component presentation on the page
     */
    public Link getLink(String pageURI, String componentURI, String templateURI, String linkAttributes, String linkText,
            boolean textOnFail, boolean addAnchor) {
        return new Link(resolve(pageURI, componentURI, templateURI, false, addAnchor), linkAttributes, linkText, textOnFail);
    }

    /**
     * @param templateRequired whether only a page presenting the component with the template will do
     * @return the URL, or null when no page presents the component
     */
    String resolve(String pageURI, String componentURI, String templateURI, boolean templateRequired, boolean addAnchor) {
        try {
            int sourcePageId = StringUtils.isEmpty(pageURI) ? 0 : new TCMURI(pageURI).getItemId();
            int templateId = StringUtils.isEmpty(templateURI) ? 0 : new TCMURI(templateURI).getItemId();
            List<com.telmerex.storage.LinkInfo> linkInfos = ((LinkInfoDAO) StorageManagerFactory.getDAO(publicationId,
                    StorageTypeMapping.LINK_INFO)).findByComponent(publicationId, new TCMURI(componentURI).getItemId());
            com.telmerex.storage.LinkInfo target = linkInfos.stream()
                    .filter(linkInfo -> !templateRequired || linkInfo.getTemplateId() == templateId)
                    .max(Comparator.comparing((com.telmerex.storage.LinkInfo linkInfo) -> linkInfo.getTemplateId() == templateId)
                            .thenComparing(linkInfo -> linkInfo.getPageId() != sourcePageId)
                            .thenComparing(com.telmerex.storage.LinkInfo::getTemplatePriority))
                    .orElse(null);
            if (target == null) {
                return null;
            }
            return target.getUrl() + (addAnchor ? "#" + target.getComponentPosition() : "");
        } catch (ParseException | StorageException e) {
            LOG.error("Unable to resolve a link to component " + componentURI, e);
            return null;
        }
    }
}
