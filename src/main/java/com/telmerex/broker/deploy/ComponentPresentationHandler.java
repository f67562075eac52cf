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
 * Call to 'Deploy' a component presentation.
 * 
 * @deprecated
 */
@Deprecated
class ComponentPresentationHandler implements TypeHandler {

  // The log
  private static Logger log = LoggerFactory.getLogger(ComponentPresentationHandler.class);

  /**
   * The home fields start null and are filled by the lazy getters below.
   * deployComponentPresentationFile calls a getter and then reads the field directly, so each
   * getter must assign its field.
   */
  ComponentPresentationHome aspCPHome = null;

  ComponentPresentationHome jspCPHome = null;

  ComponentPresentationHome xmlCPHome = null;
  
  ComponentPresentationHome txtCPHome = null;
  
  /**
   * The Broker ComponentPresentation Meta Home.
   */
  ComponentPresentationMetaHome cpMetaHome = null;

  /**
   * @see com.telmerex.deployer.TypeHandler deploy(TCDURI, Object, File)
   * @param uri uri TCDURI component uri
   * @param cp Object The item corresponding to the CpTransport Object
   * @param cpFile File The file corresponding to the ComponentPresentation
   * @throws StorageException StorageException if any problem occurs whilst accessing home objects.
   */
  public synchronized void deploy(final TCDURI uri, final Object cp, final File cpFile) throws StorageException {

    // Log the data if we are debugging
    if (cpFile != null) {
      // cpFile may be null. It is only logged when present, and is passed to the worker unchanged
      // either way.
      log.debug("Deploying file:" + cpFile.getPath());
    }

    // Remove any existing version before (re)deploying
    try
    {
      // This queues a removal worker on the same transaction ahead of the deploy worker. Calling
      // the synchronized undeploy from here does not block because Java monitors are reentrant.
      undeploy(uri);
    }
    catch (StorageException e)
    {
      // Only the URI is logged and deploy continues. A null URI throws NullPointerException inside
      // undeploy, which this catch does not handle.
      log.error("Error undeploying component presentation " + uri + " before (re)deploying it");
    }

    // Get the ComponentPresentation from the Deployer
    final ComponentPresentation componentPresentation = (ComponentPresentation) cp;

    // cp must be a ComponentPresentation, or the cast above throws ClassCastException.
    final ComponentPresentationMeta cpMeta = componentPresentation.getComponentPresentationMetaFacade();
    String charset = null;
    // A charset is only available from the transport facade class. Any other meta class leaves
    // charset null, which is logged and still passed to the worker.
    if (cpMeta instanceof ComponentPresentation.ComponentPresentationMetaFacade)
    {
      charset = ((ComponentPresentation.ComponentPresentationMetaFacade)cpMeta).getCharsetName();
    }
    else
    {
      log.error("ComponentPresentation meta unexpected class " + cpMeta.getClass().getName());
    }

    // The actual work is done by a worker added to the thread's transaction
    TransactionLog transaction = LocalThreadTransaction.get();
    log.debug("Active thread transaction: " + transaction.getTransactionId());
    com.telmerex.storage.ComponentPresentationMeta cp_meta = MapperFactory.mapComponentPresentationMeta(cpMeta);
    TemplateMeta cpMetaTemplate = TemplateKey.mapTemplateMeta(componentPresentation.getTemplateKey());
    // The file and the possibly null charset are handed to the worker; the file is not read here.
    transaction.addTransactionWorker(new ComponentPresentationMetaLegacyWorker(cp_meta, cpMetaTemplate, new TCDURIWrapper(uri), cpFile, charset, transaction.getTransactionId()));
  }

  /**
   * @see com.telmerex.deployer.TypeHandler#undeploy(TCDURI)
   * 
   * @param uri TCDURI component uri.
   * @throws StorageException StorageException if any problem occurs whilst accessing home objects.
   */
  public synchronized void undeploy(final TCDURI uri) throws StorageException {
    
    // uri must not be null, since toString() is called before anything is queued.
    log.debug("ComponentPresentationHandler Undeploying ComponentPresentation: " + uri.toString());

    // removeComponentPresentation
    TransactionLog transaction = LocalThreadTransaction.get();
    log.debug("Active thread transaction: " + transaction.getTransactionId());

    // Removal is only queued here; nothing is deleted until the worker runs.
    transaction.addTransactionWorker(new ComponentPresentationMetaLegacyWorker(new TCDURIWrapper(uri), transaction.getTransactionId()));
  }

  /**
   * Handle a single ComponentPresentation file.
   * @param cp The ComponentPresentation file.
   * @param cpMeta The meta information to identify it.
   * @throws StorageException StorageException
   */
  protected void deployComponentPresentationFile(final File cp, final ComponentPresentationMeta cpMeta) throws StorageException
  {
    // First get the content type, so that we can work out which type it is.
    final String type = cpMeta.getContentType();

    // We will read the ComponentPresentation into a String
    String content = "";
    
    // The whole file is read into one String, then stored through create or update in the home
    // chosen by content type.
    String charset = null;

    try
    {
      // read CP file using the encoding from meta, if available
      if (cpMeta instanceof ComponentPresentation.ComponentPresentationMetaFacade)
      {
        // This is the same charset lookup as in deploy. Other meta classes fall back to the
        // platform encoding below.
        charset = ((ComponentPresentation.ComponentPresentationMetaFacade)cpMeta).getCharsetName();
      }
      else
      {
        log.error("ComponentPresentation meta unexpected class " + cpMeta.getClass().getName());
      }
            
      // Without a charset the stored text depends on the JVM's default encoding, so the same file
      // can yield different content on different hosts.
      if (charset != null)
      {
        log.debug("Reading component presentation using encoding " + charset);
        content = FileUtils.readEncodedFile(cp, charset);
      }
      else
      {
        log.debug("Reading component presentation using default platform encoding");
        content = FileUtils.readFile(cp);
      }
    }
    catch (IOException e)
    {
      // A read failure is rethrown with the absolute path. No home is touched, so nothing is
      // stored.
      throw new StorageException("Could not read component presentation file " + cp.getAbsolutePath(), e);
    }

    // Store the content in the home matching its content type
    if (type.startsWith("JSP"))
    {
      // The getter is called for its side effect of filling jspCPHome, which is then used
      // directly.
      getJSPComponentPresentationHome();
      // Only the JSP variant also receives the file's absolute path. The other types carry content
      // alone.
      final JSPComponentPresentation jspCP = new JSPComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId(), content, cp.getAbsolutePath());
      // Existence is keyed on publication, component and template id. Redeploying the same ids
      // updates the entry rather than creating a second one.
      if (jspCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId()) != null)
      {
        jspCPHome.update((com.telmerex.dcp.ComponentPresentation) jspCP);
      }
      else
      {
        jspCPHome.create((com.telmerex.dcp.ComponentPresentation) jspCP);
      }
    }
    else if (type.startsWith("ASP") || type.startsWith("ASCX"))
    {
      // ASCX content types share the ASP home.
      getASPComponentPresentationHome();
      final ASPComponentPresentation aspCP = new ASPComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId(), content);
      if (aspCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId()) != null)
      {
        aspCPHome.update((com.telmerex.dcp.ComponentPresentation) aspCP);
      }
      else
      {
        aspCPHome.create((com.telmerex.dcp.ComponentPresentation) aspCP);
      }

    }
    else if (type.startsWith("XML"))
    {
      getXMLComponentPresentationHome();
      final XMLComponentPresentation xmlCP = new XMLComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId(), content);
      if (xmlCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId()) != null)
      {
        xmlCPHome.update((com.telmerex.dcp.ComponentPresentation) xmlCP);
      }
      else
      {
        xmlCPHome.create((com.telmerex.dcp.ComponentPresentation) xmlCP);
      }

    }
    else // DCP Content type TEXT
    {
      // Any content type not matched above, including null-free but unknown ones, is stored as
      // plain text.
      getTXTComponentPresentationHome();
      final com.telmerex.dcp.ComponentPresentation txtCP = new ComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId(), content);
      if (txtCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId()) != null)
      {
        txtCPHome.update(txtCP);
      }
      else
      {
        txtCPHome.create(txtCP);
      }
    }
  }

  /**
   * Handle a single Component Presentation file.
   * @param publicationId The publication id.
   * @param componentId The component id.
   * @param templateId The component template id.
   * @param type The type of the component template, to work out which home object to use.
   * @param componentPresentation ComponentPresentation to be removed
   * @throws StorageException StorageException if any problem occurs whilst accessing home objects.
   */
  protected void undeployComponentPresentationFile(final int publicationId, final int componentId, final int templateId, final String type,
                                                   final com.telmerex.dcp.ComponentPresentation componentPresentation) throws StorageException
  {
    // Pick the home matching the content type.
    ComponentPresentationHome cpHome = getTXTComponentPresentationHome();
    // This uses the same prefix order as deployComponentPresentationFile. Matching is
    // case-sensitive, so "jsp" falls through to the text home, and a null type throws
    // NullPointerException.
    if (type.startsWith("JSP"))
    {
      cpHome = getJSPComponentPresentationHome();
    }
    else if (type.startsWith("ASP") || type.startsWith("ASCX"))
    {
      cpHome = getASPComponentPresentationHome();
    }
    else if (type.startsWith("XML"))
    {
      cpHome = getXMLComponentPresentationHome();
    }
    // else it is the default DCP type TEXT

    if (componentPresentation == null)
    {
      // The home has already been resolved, so a lookup failure is thrown even when there is
      // nothing to remove.
      log.warn("ComponentPresentation is null so the Component Presentation could not be undeployed.");
      return;
    }

    // The removal key comes from the presentation object itself, not from the id parameters.
    cpHome.remove(componentPresentation.getPublicationId(), componentPresentation.getComponentId(), componentPresentation.getComponentTemplateId());

  }

  /**
   * Get home for ASP ComponentPresentation. If missing look it up.
   * @return ComponentPresentationHome
   * @throws StorageException StorageException if any problem occurs whilst accessing home objects.
   */
  protected ComponentPresentationHome getASPComponentPresentationHome() throws StorageException
  {
    // The home is looked up once by name and cached in the field. A null result is not cached, so
    // the lookup repeats on the next call.
    if (aspCPHome == null)
    {
      aspCPHome = (ComponentPresentationHome)HomeFactory.findHome("ASPComponentPresentation");
    }
    return aspCPHome;
  }

  /**
   * Get home for JSP ComponentPresentations. If missing look it up.
   * @return ComponentPresentationHome
   * @throws StorageException StorageException if any problem occurs whilst accessing home objects.
   */
  protected ComponentPresentationHome getJSPComponentPresentationHome() throws StorageException
  {
    if (jspCPHome == null)
    {
      jspCPHome = (ComponentPresentationHome)HomeFactory.findHome("JSPComponentPresentation");
    }
    return jspCPHome;
  }

  /**
   * Get home for XML ComponentPresentations. If missing look it up.
   * @return ComponentPresentationHome
   * @throws StorageException StorageException if any problem occurs whilst accessing home objects.
   */
  protected ComponentPresentationHome getXMLComponentPresentationHome() throws StorageException
  {
    if (xmlCPHome == null)
    {
      xmlCPHome = (ComponentPresentationHome)HomeFactory.findHome("XMLComponentPresentation");
    }
    return xmlCPHome;
  }

  /**
   * Get home for plain text ComponentPresentations. If missing look it up.
   * @return ComponentPresentationHome
   * @throws StorageException StorageException if any problem occurs whilst accessing home objects.
   */
  protected ComponentPresentationHome getTXTComponentPresentationHome() throws StorageException
  {
    if (txtCPHome == null)
    {
      // The text home is registered under "TextComponentPresentation", not under a TXT name.
      txtCPHome = (ComponentPresentationHome)HomeFactory.findHome("TextComponentPresentation");
    }
    return txtCPHome;
  }
    
  /**
   * Get the Broker ComponentPresentationMeta Home object.
   * @return ComponentPresentationMetaHome object
   * @throws StorageException StorageException if any problem occurs whilst accessing home objects.
   */
  protected ComponentPresentationMetaHome getComponentPresentationMetaHome() throws StorageException
  {
    if (cpMetaHome == null)
    {
      // Like the presentation homes, this is looked up by name and cached once non-null.
      cpMetaHome = (ComponentPresentationMetaHome)HomeFactory.findHome("ComponentPresentationMeta");
    }
    return cpMetaHome;
  }
}
