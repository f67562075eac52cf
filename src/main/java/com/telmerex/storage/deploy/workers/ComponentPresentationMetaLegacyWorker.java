/*
 * Deploys or removes a component presentation and its metadata through the broker home objects
 * that HomeFactory finds, while template metadata goes through the storage DAOs. On deploy the
 * presentation file is read, using the given charset or the platform default, and written to a
 * home chosen by the content type prefix: JSP, ASP or ASCX, XML, and text for the rest. Then the
 * template meta is stored through the item DAO and the presentation meta through the meta home. On
 * undeploy the meta is read through the meta home, the typed home removes the presentation, the
 * meta is removed, and the template meta is dropped once no presentation meta for that template
 * remains.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.HomeFactory;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.componentpresentations.ASPComponentPresentationImpl;
import com.telmerex.broker.componentpresentations.ComponentPresentationHome;
import com.telmerex.broker.componentpresentations.ComponentPresentationImpl;
import com.telmerex.broker.componentpresentations.JSPComponentPresentationImpl;
import com.telmerex.broker.componentpresentations.XMLComponentPresentationImpl;
import com.telmerex.broker.componentpresentations.meta.ComponentPresentationMetaHome;
import com.telmerex.dcp.ASPComponentPresentation;
import com.telmerex.dcp.ComponentPresentation;
import com.telmerex.dcp.JSPComponentPresentation;
import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentPresentationMetaLegacyWorker extends TransactionLogItemWorker
{

    private static final long serialVersionUID = -5866144621731271157L;
    /**
     * The deploy constructor sets every field; the undeploy constructor sets only tcdURIWrapped.
     */
    private ComponentPresentationMeta cpMetaEntity;
    private TemplateMeta tMeta;
    private TCDURIWrapper tcdURIWrapped;
    private File file;
    /**
     * When null, the file is read with the platform's default encoding.
     */
    private String charsetName;

    private final static Logger log = LoggerFactory.getLogger(ComponentPresentationMetaWorker.class);
    
    public ComponentPresentationMetaLegacyWorker(ComponentPresentationMeta cpMeta, TemplateMeta tMeta,
                                                TCDURIWrapper tcdURIWrapped, File file, String charsetName, String transactionId)
    {
        super(TransactionLogItemWorker.DeployMode.DEPLOY, transactionId);
        this.tcdURIWrapped = tcdURIWrapped;
        this.cpMetaEntity = cpMeta;
        this.file = file;
        this.tMeta = tMeta;
        this.charsetName=charsetName;
    }

    /**
     * Undeploy needs only the URI: publication id, component id and template id are all read from
     * it.
     */
    public ComponentPresentationMetaLegacyWorker(TCDURIWrapper tcdURIWrapped, String transactionId)
    {
        super(TransactionLogItemWorker.DeployMode.UNDEPLOY, transactionId);
        this.tcdURIWrapped = tcdURIWrapped;
    }

    @Override    protected void doDeploy() throws ProcessingException, StorageException
    {
        log.debug("ComponentPresentationHandler Deploying ComponentPresentation: " + tcdURIWrapped.getTCDURI().toString());
        // The file is written before any meta, so a failure to read or store it leaves both the
        // template meta and the presentation meta unstored.
        deployComponentPresentationFile(file, MapperFactory.mapComponentPresentationMeta(cpMetaEntity));
        // The meta home is resolved from the URI, not by name.
        ComponentPresentationMetaHome cpMetaHome = (ComponentPresentationMetaHome) HomeFactory.findHome(this.tcdURIWrapped.getTCDURI());
        // The item DAO is resolved for the presentation meta's publication, which is taken as the
        // template meta's publication too.
        ItemDAO itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(cpMetaEntity.getPublicationId(),StorageTypeMapping.ITEM_META, getTransactionId());
        itemDAO.store(tMeta);
        cpMetaHome.store(MapperFactory.mapComponentPresentationMeta(cpMetaEntity));
    }

    @Override    protected void doUnDeploy() throws ProcessingException, StorageException
    {
        ComponentPresentationHome componentPresentationHome;

        ComponentPresentationMetaHome componentPresentationMetaHome = (ComponentPresentationMetaHome) HomeFactory.findHome(this.tcdURIWrapped.getTCDURI());

        // The two composite id parts are narrowed to int and used as component id and template id,
        // in that order.
        com.telmerex.meta.ComponentPresentationMeta componentPresentationMeta = componentPresentationMetaHome.findByPrimaryKey(this.tcdURIWrapped.getTCDURI().getPublicationId(),
                (int) this.tcdURIWrapped.getTCDURI().getCompositeItemId()[0], (int) this.tcdURIWrapped.getTCDURI().getCompositeItemId()[1]);
        if (componentPresentationMeta != null)
        {
            // The text home is the default; it is kept when the content type is null or matches
            // none of the prefixes below, so "HTML..." stays text while "ASCX..." goes to the ASP
            // home.
            componentPresentationHome = (ComponentPresentationHome) HomeFactory.findHome("TextComponentPresentation");
            String type = componentPresentationMeta.getContentType();
            if (type != null)
            {


                if (type.startsWith("JSP"))
                {
                    componentPresentationHome = (ComponentPresentationHome) HomeFactory.findHome("JSPComponentPresentation");
                }
                else if (type.startsWith("ASP") || type.startsWith("ASCX"))
                {
                    componentPresentationHome = (ComponentPresentationHome) HomeFactory.findHome("ASPComponentPresentation");
                }
                else if (type.startsWith("XML"))
                {
                    componentPresentationHome = (ComponentPresentationHome) HomeFactory.findHome("XMLComponentPresentation");
                }
            }

            // The presentation is fetched from the chosen home so that it can be removed; it can
            // be null, and that case is handled in undeployComponentPresentationFile.
            ComponentPresentation componentPresentation =
                componentPresentationHome.getComponentPresentation(
                    componentPresentationMeta.getPublicationId(), componentPresentationMeta.getComponentId(),componentPresentationMeta.getTemplateId());

            // The content type is passed on, and undeployComponentPresentationFile makes the same
            // home choice again from it.
            undeployComponentPresentationFile(
                this.tcdURIWrapped.getTCDURI().getPublicationId(),
                (int) this.tcdURIWrapped.getTCDURI().getCompositeItemId()[0],
                (int) this.tcdURIWrapped.getTCDURI().getCompositeItemId()[1],
                componentPresentationMeta.getContentType(), componentPresentation);

            // The meta is removed even when no presentation was found above.
            componentPresentationMetaHome.remove(componentPresentationMeta.getPublicationId(), 
                componentPresentationMeta.getComponentId(),componentPresentationMeta.getTemplateId());
                
            // Remove TemplateMeta, when no more ComponentPresentationMeta for this template exists
            ItemDAO itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(componentPresentationMeta.getPublicationId(), StorageTypeMapping.ITEM_META, getTransactionId());
            // The check runs after the meta removal, so the presentation just removed is no longer
            // counted among the template's users.
            ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO)StorageManagerFactory.getDAOForTransaction(componentPresentationMeta.getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION_META, getTransactionId());
            List<ComponentPresentationMeta> cpMetas = cpMetaDAO.findByTemplate(componentPresentationMeta.getPublicationId(), componentPresentationMeta.getTemplateId());
            // Example: if template 20 is still used by component 6, the list holds 6/20 and the
            // template meta is kept; only an empty list removes it.
            if(cpMetas.isEmpty()) {
                itemDAO.remove(componentPresentationMeta.getPublicationId(), componentPresentationMeta.getTemplateId());
            }            
        }
        else
        {
            // Nothing is removed in this case and no exception is thrown.
            log.debug("Could not undeploy ComponentPresentation " + this.tcdURIWrapped.getTCDURI() + " because no meta-data was found");
        }
    }

    /**
     * The content type must be non-null here, because startsWith is called on it with no null
     * check. The whole file is read into memory as a string before a home is chosen.
     */
    protected void deployComponentPresentationFile(File cp, com.telmerex.meta.ComponentPresentationMeta cpMeta) throws StorageException
    {
        ComponentPresentationHome aspCPHome = null;
        ComponentPresentationHome jspCPHome = null;
        ComponentPresentationHome xmlCPHome = null;
        ComponentPresentationHome txtCPHome = null;
        ComponentPresentationMetaHome cpMetaHome = null;
        String type = cpMeta.getContentType();

        String content = "";

        try
        {
            // A null charset falls back to reading with the platform's default encoding.
            if ( charsetName != null ) {
                log.debug( "Reading component presentation using encoding " + charsetName );
                content = FileUtils.readEncodedFile(cp, charsetName);
            } else {
                log.debug("Reading component presentation using default platform encoding");
                content = FileUtils.readFile(cp);
            }
        }
        catch (IOException e)
        {
            // The read failure is wrapped with the file's absolute path, and nothing has been
            // stored yet at this point.
            throw new StorageException("Could not read component presentation file " + cp.getAbsolutePath(), e);
        }

        // The prefixes are tested in order, so a type such as "JSPX" counts as JSP, "ASCX" goes to
        // the ASP home and any other value goes to the text home.
        if (type.startsWith("JSP"))
        {
            jspCPHome = getJSPComponentPresentationHome();
            JSPComponentPresentation jspCP = null;
            // Only the JSP presentation also gets the absolute file path; the other types get the
            // content alone.
            jspCP = new JSPComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(),cpMeta.getTemplateId(), content,
                cp.getAbsolutePath());
            // The same three ids are checked for an existing presentation: if one exists it is
            // updated, otherwise created, so deploying the same ids again replaces the content.
            if (jspCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(),cpMeta.getTemplateId()) != null)
                jspCPHome.update(jspCP);
            else
                jspCPHome.create(jspCP);
        }
        else if (type.startsWith("ASP") || type.startsWith("ASCX"))
        {
            aspCPHome = getASPComponentPresentationHome();
            ASPComponentPresentation aspCP = null;
            aspCP = new ASPComponentPresentationImpl(cpMeta.getPublicationId(), 
                cpMeta.getComponentId(),cpMeta.getTemplateId(), content);
            if (aspCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(),cpMeta.getTemplateId()) != null)
                aspCPHome.update(aspCP);
            else
                aspCPHome.create(aspCP);                
        }
        else if (type.startsWith("XML"))
        {
            xmlCPHome = getXMLComponentPresentationHome();
            XMLComponentPresentation xmlCP = null;
            xmlCP = new XMLComponentPresentationImpl(cpMeta.getPublicationId(), 
                cpMeta.getComponentId(),cpMeta.getTemplateId(), content);
            if (xmlCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(),cpMeta.getTemplateId()) != null)
                xmlCPHome.update(xmlCP);
            else
                xmlCPHome.create(xmlCP);
        }
        else
        {
            txtCPHome = getTXTComponentPresentationHome();
            ComponentPresentation txtCP = null;
            txtCP = new ComponentPresentationImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(),cpMeta.getTemplateId(), content);
            if (txtCPHome.getComponentPresentation(cpMeta.getPublicationId(), cpMeta.getComponentId(),cpMeta.getTemplateId()) != null)
                txtCPHome.update(txtCP);
            else
                txtCPHome.create(txtCP);
        }
    }

    /**
     * The home follows the same prefix rules as deploy, with the text home kept for a null or
     * unmatched type. The removal key is taken from the presentation object's own ids.
     */
    protected void undeployComponentPresentationFile(int publicationId, int componentId, int componentTemplateId, String type, ComponentPresentation componentPresentation) throws StorageException
    {
        ComponentPresentationHome typedCPHome = getTXTComponentPresentationHome();
        
        // Without a content type the text home is used
        if (type != null)
        {
            if (type.startsWith("JSP"))
            {
                typedCPHome = getJSPComponentPresentationHome();
            }
            else if (type.startsWith("ASP") || type.startsWith("ASCX"))
            {
                typedCPHome = getASPComponentPresentationHome();
            }
            else if (type.startsWith("XML"))
            {
                typedCPHome = getXMLComponentPresentationHome();
            }
        }

        // A missing presentation is only logged as a warning, so the caller goes on to remove the
        // meta anyway.
        if (componentPresentation == null)
        {
          log.warn("ComponentPresentation is null so the Component Presentation could not be undeployed.");
          return;
        }
        typedCPHome.remove(componentPresentation.getPublicationId(), componentPresentation.getComponentId(),
            componentPresentation.getComponentTemplateId());
    }

    /**
     * Each getter looks the home up by its registered name on every call; nothing is cached.
     */
    protected ComponentPresentationHome getASPComponentPresentationHome() throws StorageException
    {                
        ComponentPresentationHome home = null;        
        home = (ComponentPresentationHome) HomeFactory.findHome("ASPComponentPresentation"); 
        return home;
    }

    protected ComponentPresentationHome getJSPComponentPresentationHome() throws StorageException
    {                
        ComponentPresentationHome home = null;        
        
        home = (ComponentPresentationHome) HomeFactory.findHome("JSPComponentPresentation"); 
        
        return home;
    }

    protected ComponentPresentationHome getXMLComponentPresentationHome() throws StorageException
    {                
        ComponentPresentationHome home = null;        
        home = (ComponentPresentationHome) HomeFactory.findHome("XMLComponentPresentation"); 
        return home;
    }

    protected ComponentPresentationHome getTXTComponentPresentationHome() throws StorageException
    {                
        ComponentPresentationHome home = null;        
        home = (ComponentPresentationHome) HomeFactory.findHome("TextComponentPresentation"); 
        return home;
    }

    /**
     * Finds the meta home by name, whereas doDeploy and doUnDeploy resolve it from the URI.
     */
    protected ComponentPresentationMetaHome getComponentPresentationMetaHome() throws StorageException
    {                
        ComponentPresentationMetaHome home = null;        
        home = (ComponentPresentationMetaHome) HomeFactory.findHome("ComponentPresentationMeta"); 
        return home;
    }

}
