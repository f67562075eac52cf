/*
 * Collects template metadata and XSLT content into per-template maps in the inherited repository
 * and hands each pair to the transport package builder. A TemplateMeta fills a Template under
 * "Meta", and an XSLTContent stores its text under "Content". Both meet in one map when the XSLT
 * id equals the item id. Saving writes every map and then empties the repository.
 */
package com.telmerex.deployer.builders;

import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.XSLTContent;
import com.telmerex.transport.transportpackage.Template;
import com.telmerex.transport.transportpackage.VersionInfo;
import com.telmerex.util.TCMURI;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateBuilder extends TransportEntityBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateBuilder.class);

	@Override
	public void processDeploy(Object entity) {
        if(TemplateMeta.class.isAssignableFrom(entity.getClass())){
            TemplateMeta templateMeta = (TemplateMeta)entity;
            String entityKey = getEntityKey(templateMeta);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            Template template = getOrCreateEntityMeta(entityMap, Template.class);
            // The Template may be reused, so a second deploy of the same template overwrites its
            // id and fields.
            template.setId(new TCMURI(templateMeta.getPublicationId(), templateMeta.getItemId(), 32, 0));
            template.setPriority(templateMeta.getPriority());
            template.setTitle(templateMeta.getTitle());
            template.setType(templateMeta.getOutputFormat());

            // A fresh VersionInfo replaces any earlier one on each deploy.
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.setAuthor(templateMeta.getTrustee());
            versionInfo.setCreationDate(templateMeta.getCreationDate());
            versionInfo.setVersion(templateMeta.getMajorVersion());
            template.setVersionInfo(versionInfo);
        }
        else if(XSLTContent.class.isAssignableFrom(entity.getClass())){
            XSLTContent content = (XSLTContent)entity;
            final String entityKey = getEntityKey(content);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            // Storing content does not create a Template, so a map can reach save with content but
            // no "Meta".
            entityMap.put("Content", content.getContent());
            LOG.trace("XSLTContent added to entityMap. Key: {}", entityKey);
        }
	}
	
	private String getEntityKey(TemplateMeta templateMeta) {
		// Publication 3 and item 42 give "Template[PublicationId=3,ItemId=42]".
		return "Template[PublicationId=" + templateMeta.getPublicationId() + ",ItemId=" + templateMeta.getItemId()+ "]";
	}

	private String getEntityKey(XSLTContent xsltContent) {
        // The XSLT id fills the ItemId slot, so the content joins the map of the template with
        // that id.
        return "Template[PublicationId=" + xsltContent.getPublicationId() + ",ItemId=" + xsltContent.getXsltId() + "]";
    }

	@Override
	public void processUndeploy(Object entity) {
        if(TemplateMeta.class.isAssignableFrom(entity.getClass())){
            TemplateMeta templateMeta = (TemplateMeta)entity;
            String entityKey = getEntityKey(templateMeta);
            Map<String, Object> entityContent = getOrCreateEntityMap(entityKey);
            // Undeploy sets only the id; title, priority and version info stay unset unless a
            // deploy for the same key arrived in this batch.
            Template template = getOrCreateEntityMeta(entityContent, Template.class);
            template.setId(new TCMURI(templateMeta.getPublicationId(), templateMeta.getItemId(), 32, 0));
        }
	}

	@Override
	public void saveToTransportPackage(TransportPackageBuilder builder) {
		for(Map<String, Object> values: getRepository().values()) {
			// Either argument is null when only metadata or only content was recorded for that
			// key.
			builder.addTemplate(
					(Template)values.get("Meta"),
					(String)values.get("Content")
			);
		}
		getRepository().clear();
	}

}
