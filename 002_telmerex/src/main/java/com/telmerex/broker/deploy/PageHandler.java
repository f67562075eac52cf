/*
 * Queues legacy page deploy and undeploy work on the transaction bound to the current thread
 * instead of writing to storage directly. deploy gathers a page meta, the page's charset and path,
 * and one link entry per component presentation on the page, then hands them with the file to a
 * single worker. undeploy queues a worker built only from the page URI.
 */
package com.telmerex.broker.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterDataFile;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.deploy.workers.PageLegacyWorker;
import com.telmerex.storage.deploy.workers.TCDURIWrapper;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legacy deployer for pages.
 * Deploying and undeploying is done by adding workers to the active thread transaction.
 * @deprecated
 */
@Deprecated
public class PageHandler
        implements TypeHandler
{
    private static Logger log = LoggerFactory.getLogger(PageHandler.class);

    public PageHandler()
    {
    }

    /**
     * The item must be a transport Page, and the file must not be null, because its path is read
     * for the log line before any work is queued.
     */
    public void deploy(TCDURI pageMetaURI, Object item, File file)
            throws StorageException
    {
        Page page = (Page) item;
        log.debug("Deploying page:" +  page.getId() + " file:" + file.getAbsoluteFile() + " with legacy PageHandler");
        new CharacterDataFile(pageMetaURI.getPublicationId(), (int) pageMetaURI.getItemId(), file, page.getCharsetName());

        //get transaction and add worker to create page
        TransactionLog transaction = LocalThreadTransaction.get();
        
        // Link entries are computed now from the page's current component presentation keys and
        // passed to the worker with the transaction id.
        transaction.addTransactionWorker(new PageLegacyWorker(file, new PageMeta(page.getPageMetaFacade()), 
        		page.getCharsetName(), page.getPath(), getLinkInfo(page), transaction.getTransactionId() ));
    }

    public void undeploy(TCDURI pageMetaURI)
            throws StorageException
    {
        //get transaction and add worker to remove page
    	TransactionLog transaction = LocalThreadTransaction.get();
        
        // The removal worker needs only the wrapped URI and the transaction id.
        transaction.addTransactionWorker(new PageLegacyWorker(new TCDURIWrapper(pageMetaURI), transaction.getTransactionId()));
    }
    
    
    /**
     * Builds one LinkInfo per component presentation key, in iterator order. Every entry shares
     * the page's id, publication id and URL path. A page with three presentations yields positions
     * 0, 1 and 2; a page with none yields an empty list.
     */
    private static ArrayList<LinkInfo> getLinkInfo(Page page)
    {
    	ArrayList<LinkInfo> componentLinkInfos = new ArrayList<LinkInfo>();
        Iterator iterator = page.getComponentPresentationKeys();
        int pos = 0;
        while(iterator.hasNext())
        {
            ComponentPresentationKey key = (ComponentPresentationKey)iterator.next();
            LinkInfo linkInfo = new LinkInfo();
            // The position comes from the loop counter, so it reflects the order the keys are
            // returned, not any stored index.
            linkInfo.setComponentPosition(pos);
            linkInfo.setPageId(page.getId().getItemId());
            linkInfo.setPublicationId(page.getId().getPublicationId());
            linkInfo.setComponentId(key.getComponentId().getItemId());
            // The key's priority is stored as the template priority. Only the item ids of the
            // component and template are kept, not their publication ids.
            linkInfo.setTemplatePriority(key.getPriority());
            linkInfo.setTemplateId(key.getTemplateId().getItemId());
            linkInfo.setUrl(page.getURLPath());
            
            componentLinkInfos.add(linkInfo);
            
            pos++;
        }
        return componentLinkInfos;
    }
}
