package com.telmerex.dynamiccontent;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.data.CharacterData;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.tcdl.TCDLMode;
import com.telmerex.tcdl.TCDLProcessor;
import com.telmerex.util.TCMURI;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>PageContentAssembler</code> class provides
 * functionality to assemble the content of a Telmerex Page.
 * 
 */
public class PageContentAssembler
{
    private static final Logger LOG = LoggerFactory.getLogger(PageContentAssembler.class);

    /**
     * One timer factory is shared by all instances, and each getContent call creates its own timer
     * from it.
     */
    private static ActionTimerFactory actionTimerFactory = ActionTimerFactory.createActionTimer(PageContentAssembler.class);

    /**
     * Default constructor.
     */
    public PageContentAssembler()
    {
        // The TCDL engine configuration is read once for each instance, when it is constructed.
        configure();
    }

    /**
     * Returns the assembled (dynamic) content of a page based on a page URI.
     * 
     * No parameter values can be passed to the TCDL during resolution.
     * 
     * @param pageURI uri of the page
     * @return dynamically assembled TCDL content
     */
    public String getContent(String pageURI)
    {
        // Passes an empty map rather than null, so the renderer always receives a map of
        // variables.
        return getContent(pageURI, new HashMap<String, String>());
    }

    /**
     * Returns the assembled (dynamic) content of a page based on a page URI.
     * @param pageURI
     * @param variables variables to be passed to the TCDL during resolution
     * @return dynamically assembled TCDL content
     */
    public String getContent(String pageURI, Map<String,String> variables)
    {
        try
        {
            // An unparsable URI is logged and gives an empty string instead of an exception, so
            // callers see the same result as for a page without content.
            TCMURI pURI = new TCMURI(pageURI);

            int pageId = pURI.getItemId();
            int pubId = pURI.getPublicationId();

            return getContent(pubId, pageId, variables);
        }
        catch (ParseException e)
        {
            LOG.error("PagePresentationAssembler:getContent(String, String) got invalid uri's as parameter, returning \"\"");
        }

        return "";
    }

    /**
     * Returns the assembled (dynamic) content of a page based on a page Id.
     * @param pubId
     * @param pageId
     * @return dynamically assembled TCDL content
     */
    public String getContent(int pubId, int pageId)
    {
        return getContent(pubId, pageId, new HashMap<String, String>());
    }

    /**
     * Returns the assembled (dynamic) content of a page based on a page Id.
     * @param pubId
     * @param pageId
     * @param variables variables to be passed to the TCDL during resolution
     * @return dynamically assembled TCDL content
     */
    public String getContent(int pubId, int pageId, Map<String,String> variables)
    {
        try
        {
            ActionTimer actionTimer = actionTimerFactory.createTimer();

            actionTimer.startAction("Retrieval");

            ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAO(pubId, StorageTypeMapping.PAGE_META);

            // Retrieve page meta for page.
            PageMeta pageMeta = (PageMeta) itemDAO.findByPrimaryKey(pubId, pageId, ItemTypeSelector.PAGE, false);

            // determine output file extension based on the page file name
            PageDAO pageDAO;
            if (pageMeta != null)
            {
                String pagePath = pageMeta.getFileName();

                // The extension is taken after the last dot and keeps the dot. "news/index.aspx"
                // gives ".aspx" and "a.tar.gz" gives ".gz". A name without a dot, or missing page
                // meta, falls back to the default page DAO.
                if (pagePath.lastIndexOf(".") > -1)
                {
                    String fileExtension = pagePath.substring(pagePath.lastIndexOf("."));
                    pageDAO = (PageDAO) StorageManagerFactory.getDAO(pubId, StorageTypeMapping.PAGE, fileExtension);
                }
                else
                {
                    pageDAO = (PageDAO) StorageManagerFactory.getDAO(pubId, StorageTypeMapping.PAGE);
                }
            }
            else
            {
                pageDAO = (PageDAO) StorageManagerFactory.getDAO(pubId, StorageTypeMapping.PAGE);
            }

            CharacterData pageContent = pageDAO.findByPrimaryKey(pubId, pageId);

            // A page with no stored content gives an empty string, the same result as the error
            // paths below.
            if (pageContent == null)
            {
                return "";
            }

            TCDLProcessor rendererProcessor = TCDLProcessor.getInstance();
            StringWriter target = new StringWriter();
            // The page's URI string is built from pubId and pageId. The output is collected in
            // memory and returned whole.
            rendererProcessor.process(new TCMURI(pubId, pageId, 64, 0).toString(), pageContent.getString(), variables, target, TCDLMode.RENDER, "");

            // The timing is reported only when rendering completes. The early return and the error
            // paths do not reach this line.
            actionTimer.stopAndReportAction("Retrieval");

            return target.toString();
        }
        catch (StorageException e)
        {
            // Storage, I/O and rendering failures are only logged, and all of them end in the
            // empty string returned below.
            LOG.error("PageDAO could not be retrieved.",e.getMessage());
        }
        catch (IOException e)
        {
            LOG.error("File containing content could not be opened.", e.getMessage());
        }
        catch (ProcessingException e)
        {
            LOG.error("Content rendering error.", e.getMessage());
        }

        return "";
    }

    /**
     * TCDL Engine configuration element.
     */
    private Configuration tcdlEngineConfiguration;

    /**
     * Configure the PageContentAssembler.
     */
    private void configure()
    {
        tcdlEngineConfiguration = ConfigurationHelper.getConfiguration(DynamicContent.getInstance().getConfiguration(), "/Configuration/TCDLEngine");
    }
}
