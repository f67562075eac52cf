/*
 * Deploys and undeploys pages by queueing a page worker on the current thread's transaction rather
 * than writing anything directly. Deploy turns the transported Page into page meta, a charset, a
 * path and a list of link records, one per component presentation on the page. Undeploy queues a
 * worker that carries only the page URI and the transaction id.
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
 * Call to 'Deploy' page.
 * 
 * @deprecated
 */
@Deprecated 
public class PageHandler implements TypeHandler {

  // the log
  private static Logger log = LoggerFactory.getLogger(PageHandler.class);
 
  /**
   * @see com.telmerex.deployer.TypeHandler deploy(
   *      TCDURI, Object, File)
   * 
   * @param uri TCDURI page uri
   * @param item Page
   * @param fileToDeploy Page file to be deployed
   * @throws StorageException 
   */
  @Override
public void deploy(final TCDURI uri, final Object item, final File fileToDeploy) throws StorageException {

    // Throws ClassCastException if the deployer passes anything other than a Page.
    final Page page = (Page)item;
    // fileToDeploy must not be null, or this log line throws before any worker is queued.
    log.debug("Deploying page:" + page.getId() + " file:" + fileToDeploy.getAbsoluteFile() + " with legacy PageHandler");

    new CharacterDataFile(uri.getPublicationId(), (int) uri.getItemId(), fileToDeploy, page.getCharsetName());

    // The actual work is done by a worker added to the thread's transaction
    TransactionLog transaction = LocalThreadTransaction.get();
    // The same charset from the page is passed to the worker, and the link records are built now,
    // at queue time.
    transaction.addTransactionWorker(new PageLegacyWorker(fileToDeploy, new PageMeta(page.getPageMetaFacade()), page.getCharsetName(), page.getPath(), getLinkInfo(page), transaction.getTransactionId()));
  }

  /**
   * @see com.telmerex.deployer.TypeHandler#undeploy(TCDURI)
   * 
   * @param uri TCDURI page uri
   * @throws StorageException 
   */
  public void undeploy(final TCDURI uri) throws StorageException {

    TransactionLog transaction = LocalThreadTransaction.get();
    // No file or meta is needed to remove a page, so this worker is built from the URI alone.
    transaction.addTransactionWorker(new PageLegacyWorker(new TCDURIWrapper(uri), transaction.getTransactionId()));

  }
  
  /** {@link LinkInfo} objects for  this page. */
  private static ArrayList<LinkInfo> getLinkInfo(final Page page)
  {
    final ArrayList<LinkInfo> componentLinkInfos = new ArrayList<LinkInfo>();

    final Iterator iterator = page.getComponentPresentationKeys();
    // The position is zero-based and follows the iterator's order, so three keys get positions 0,
    // 1 and 2.
    int pos = 0;
    while (iterator.hasNext())
    {
      final ComponentPresentationKey key = (ComponentPresentationKey)iterator.next();
      final LinkInfo linkInfo = new LinkInfo();
      linkInfo.setComponentPosition(pos);
      // Page, publication and URL values are taken from the page and are the same on every record;
      // only the component, priority and template vary per key.
      linkInfo.setPageId(page.getId().getItemId());
      linkInfo.setPublicationId(page.getId().getPublicationId());
      linkInfo.setComponentId(key.getComponentId().getItemId());
      linkInfo.setTemplatePriority(key.getPriority());
      linkInfo.setTemplateId(key.getTemplateId().getItemId());
      linkInfo.setUrl(page.getURLPath());
      componentLinkInfos.add(linkInfo);
      pos++;
    }

    // The list is empty when the page has no component presentation keys.
    return componentLinkInfos;
  }
  
}
