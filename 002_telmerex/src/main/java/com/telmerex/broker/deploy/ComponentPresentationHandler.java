/*
 * Queues legacy deploy and undeploy work for component presentations on the transaction bound to
 * the current thread. It also holds helpers that write or remove presentation content directly
 * through storage homes chosen by content type. deploy first calls undeploy, so a removal worker
 * is queued before the worker that stores the new meta, template meta and file. The helpers pick
 * the JSP, ASP, XML or text home from the content type's prefix. Each home is looked up by name
 * through HomeFactory on first use and then cached in a field of this instance.
 */
package com.telmerex.broker.deploy;

import com.telmerex.broker.HomeFactory;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.componentpresentations.ASPComponentPresentationImpl;
import com.telmerex.broker.componentpresentations.ComponentPresentationHome;
import com.telmerex.broker.componentpresentations.ComponentPresentationImpl;
import com.telmerex.broker.componentpresentations.JSPComponentPresentationImpl;
import com.telmerex.broker.componentpresentations.XMLComponentPresentationImpl;
import com.telmerex.broker.componentpresentations.meta.ComponentPresentationMetaHome;
import com.telmerex.dcp.ASPComponentPresentation;
import com.telmerex.dcp.JSPComponentPresentation;
import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.deploy.workers.ComponentPresentationMetaLegacyWorker;
import com.telmerex.storage.deploy.workers.TCDURIWrapper;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legacy deployer for component presentations.
 * Deploying and undeploying is done by adding workers to the active thread transaction.
 * @deprecated
 */
@Deprecated
class ComponentPresentationHandler implements TypeHandler
{
    private static Logger log = LoggerFactory.getLogger(ComponentPresentationHandler.class);
    /**
     * Storage homes, each null until its getter first resolves it. deployComponentPresentationFile
     * reads these fields directly, right after calling the matching getter to fill them.
     */
    ComponentPresentationHome aspCPHome = null;
    ComponentPresentationHome jspCPHome = null;
    ComponentPresentationHome xmlCPHome = null;
    ComponentPresentationHome txtCPHome = null;
    /**
     * Filled lazily by getComponentPresentationMetaHome under the name ComponentPresentationMeta.
     */
    ComponentPresentationMetaHome cpMetaHome = null;
    /* (non-Javadoc)
     * @see com.telmerex.deployer.TypeHandler#deploy(com.telmerex.util.TCDURI, java.lang.Object, java.io.File)
     */
    public synchronized void deploy(TCDURI componentPresentationURI, Object item, File file)
		    throws StorageException
    {
        // The file may be null. Only this log line checks for that, and a null file is passed on
        // to the worker unchanged.
        if (file != null)
        	log.debug("Deploying file:" + file.getPath());

        // Any existing entry for this URI is scheduled for removal first, so a redeploy replaces
        // it rather than adding beside it. A StorageException here is logged and swallowed, so
        // deploy still queues the create worker when the removal could not be queued.
        try {
        	undeploy(componentPresentationURI);
        } catch (StorageException e)
        {
        	log.error("Error undeploying component presentation " + componentPresentationURI + " before (re)deploying it");
        }
        // The item must be a transport ComponentPresentation; any other type makes this cast throw
        // ClassCastException.
        ComponentPresentation componentPresentation = (ComponentPresentation)item;
        ComponentPresentationMeta cpMeta = componentPresentation.getComponentPresentationMetaFacade();
        String charsetName = null;
        // Only the transport facade carries a charset name. For any other meta class the error is
        // logged, and charsetName stays null and is handed to the worker as is.
        if (cpMeta instanceof ComponentPresentation.ComponentPresentationMetaFacade) {
            charsetName = ((ComponentPresentation.ComponentPresentationMetaFacade)cpMeta).getCharsetName();
        } else {
            log.error("ComponentPresentation meta unexpected class " + cpMeta.getClass().getName());
        }


        //get transaction and add worker to create component presentation
        TransactionLog transaction = LocalThreadTransaction.get();
        log.debug("Active thread transaction: " + transaction.getTransactionId());
        
        // get meta and template meta
        com.telmerex.storage.ComponentPresentationMeta mappedMeta = MapperFactory.mapComponentPresentationMeta(cpMeta);
        // The presentation's template key is turned into storage template meta, alongside the
        // storage copy of the presentation meta mapped just above.
        com.telmerex.storage.TemplateMeta tMeta = TemplateKey.mapTemplateMeta(componentPresentation.getTemplateKey());
        // Added after the removal worker that undeploy queued earlier in this same call, on the
        // same thread transaction. The transaction id ties the worker to that transaction.
        transaction.addTransactionWorker(new ComponentPresentationMetaLegacyWorker(mappedMeta, tMeta, new TCDURIWrapper(componentPresentationURI), file, charsetName, transaction.getTransactionId()));
        
    }

    /* (non-Javadoc)
     * @see com.telmerex.deployer.TypeHandler#undeploy(com.telmerex.util.TCDURI)
     */
    public synchronized void undeploy(TCDURI componentPresentationURI)
		    throws StorageException
    {
    	log.debug("ComponentPresentationHandler Undeploying ComponentPresentation: " + componentPresentationURI.toString());
    	//get transaction and add worker to remove component presentation
        TransactionLog transaction = LocalThreadTransaction.get();
        log.debug("Active thread transaction: " + transaction.getTransactionId());
        // Unlike the create worker in deploy, the removal worker is built only from the wrapped
        // URI and the transaction id. Nothing in storage is touched here; the work is only queued.
        transaction.addTransactionWorker(new ComponentPresentationMetaLegacyWorker(new TCDURIWrapper(componentPresentationURI), transaction.getTransactionId()));
    }

    /**
     * Reads the file as text and stores it in the home chosen by content type. If a presentation
     * with the same publication, component and template ids already exists it is updated,
     * otherwise it is created. Unlike deploy, this writes to storage at once instead of queuing a
     * worker.
     */
    protected void deployComponentPresentationFile(File cp, ComponentPresentationMeta cpMeta)
		    throws StorageException
    {
        String type = cpMeta.getContentType();

        String content = "";
        String charsetName = null;
        try {
            if (cpMeta instanceof ComponentPresentation.ComponentPresentationMetaFacade) {
                charsetName = ((ComponentPresentation.ComponentPresentationMetaFacade)cpMeta).getCharsetName();
            } else {
                log.error("ComponentPresentation meta unexpected class " + cpMeta.getClass().getName());
            }
            // With a charset from the facade, the file is decoded with it. Without one, the
            // platform default encoding is used, so the same bytes can read differently on
            // different hosts.
            if (charsetName != null) {
                log.debug("Reading component presentation using encoding " + charsetName);
                content = com.telmerex.util.FileUtils.readEncodedFile(cp, charsetName);
            } else {
                log.debug("Reading component presentation using default platform encoding");
                content = com.telmerex.util.FileUtils.readFile(cp);
            }
        } catch (IOException e) {
            // Read failures are rethrown as StorageException with the absolute path, so callers
            // deal with a single exception type.
            throw new StorageException("Could not read component presentation file " + cp.getAbsolutePath(), e);
        }
        // Dispatch is by case-sensitive prefix, tested in this order: JSP, then ASP or ASCX, then
        // XML, and anything else falls through to the text home. For example, a type "ASCX" takes
        // the ASP branch, while "HTML" or a lowercase "jsp" matches no prefix and is stored as
        // text.
        if (type.startsWith("JSP")) {
            // Called only for its side effect: it fills jspCPHome, which the next lines read
            // directly.
            getJSPComponentPresentationHome();
            // Only the JSP variant also receives the file's absolute path along with the content.
            JSPComponentPresentation jspCP =
                new JSPComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(),
                                                 cpMeta.getTemplateId(), content, cp.getAbsolutePath());
            // The lookup uses the same publication, component and template ids as the new object.
            // Deploying the same triple twice therefore updates the stored content the second time
            // instead of creating another entry.
            if (jspCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(),
                                                   cpMeta.getTemplateId()) != null) {
                jspCPHome.update(jspCP);
            } else {
                jspCPHome.create(jspCP);
            }
        } else if (type.startsWith("ASP") || type.startsWith("ASCX")) {
            // As in the JSP branch, this call fills aspCPHome for the lines below.
            getASPComponentPresentationHome();
            ASPComponentPresentation aspCP =
                new ASPComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(),
                                                 cpMeta.getTemplateId(), content);
            if (aspCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(),
                                                   cpMeta.getTemplateId()) != null) {
                aspCPHome.update(aspCP);
            } else {
                aspCPHome.create(aspCP);
            }
        } else if (type.startsWith("XML")) {
            // Fills xmlCPHome for the lines below.
            getXMLComponentPresentationHome();
            XMLComponentPresentation xmlCP =
                new XMLComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(),
                                                 cpMeta.getTemplateId(), content);
            if (xmlCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(),
                                                   cpMeta.getTemplateId()) != null) {
                xmlCPHome.update(xmlCP);
            } else {
                xmlCPHome.create(xmlCP);
            }
        } else {
            // Fills txtCPHome for the lines below.
            getTXTComponentPresentationHome();
            com.telmerex.dcp.ComponentPresentation txtCP =
                new ComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(),
                                              cpMeta.getTemplateId(), content);
            if (txtCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(),
                                                   cpMeta.getTemplateId()) != null) {
                txtCPHome.update(txtCP);
            } else {
                txtCPHome.create(txtCP);
            }
        }
    }

    /**
     * Removes a stored presentation from the home that matches its content type. The key used for
     * removal is read from the presentation object itself.
     */
    protected void undeployComponentPresentationFile(int publicationId, int componentId, int componentTemplateId,
                                                     String type, com.telmerex.dcp.ComponentPresentation
                                                     componentPresentation)
		    throws StorageException
    {
        // The text home is the default; the prefix checks below replace it using the same rules as
        // deployComponentPresentationFile.
        ComponentPresentationHome typedCPHome = getTXTComponentPresentationHome();
        if (type.startsWith("JSP")) {
            typedCPHome = getJSPComponentPresentationHome();
        } else if (type.startsWith("ASP") || type.startsWith("ASCX")) {
            typedCPHome = getASPComponentPresentationHome();
        } else if (type.startsWith("XML")) {
            typedCPHome = getXMLComponentPresentationHome();
        }
        // The home lookup above has already run, so a lookup failure still throws even when there
        // is nothing to remove. A null presentation only logs a warning and returns without
        // removing anything.
        if (componentPresentation == null) {
            log.warn("ComponentPresentation is null so the Component Presentation could not be undeployed.");
            return;
        }
        typedCPHome.remove(componentPresentation.getPublicationId(), componentPresentation.getComponentId(),
                           componentPresentation.getComponentTemplateId());
    }

    protected ComponentPresentationHome getASPComponentPresentationHome()
		    throws StorageException
    {
        // If the lookup throws, the field stays null, and the next call tries the lookup again.
        if (aspCPHome == null) { aspCPHome = (ComponentPresentationHome)HomeFactory.findHome(
                "ASPComponentPresentation"); }
        return aspCPHome;
    }

    protected ComponentPresentationHome getJSPComponentPresentationHome()
		    throws StorageException
    {
        if (jspCPHome == null) {
            jspCPHome =
                (ComponentPresentationHome)HomeFactory.findHome("JSPComponentPresentation");
        }
        return jspCPHome;
    }

    protected ComponentPresentationHome getXMLComponentPresentationHome()
		    throws StorageException
    {
        if (xmlCPHome == null) {
            xmlCPHome =
                (ComponentPresentationHome)HomeFactory.findHome("XMLComponentPresentation");
        }
        return xmlCPHome;
    }

    /**
     * Looks up the name TextComponentPresentation, the store for any type that is not JSP, ASP,
     * ASCX or XML.
     */
    protected ComponentPresentationHome getTXTComponentPresentationHome()
		    throws StorageException
    {
        if (txtCPHome == null) { txtCPHome = (ComponentPresentationHome)HomeFactory.findHome(
                "TextComponentPresentation"); }
        return txtCPHome;
    }

    protected ComponentPresentationMetaHome getComponentPresentationMetaHome()
		    throws StorageException
    {
        // Cached the same way as the presentation homes: resolved on first call and reused after
        // that.
        if (cpMetaHome == null) {
            cpMetaHome =
                (ComponentPresentationMetaHome)HomeFactory.findHome("ComponentPresentationMeta");
        }
        return cpMetaHome;
    }
}
