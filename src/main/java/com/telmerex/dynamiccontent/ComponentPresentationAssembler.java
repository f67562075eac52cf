package com.telmerex.dynamiccontent;

import com.telmerex.dcp.ComponentPresentation;
import com.telmerex.dcp.ComponentPresentationFactory;
import com.telmerex.dcp.JSPComponentPresentation;
import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.tcdl.TCDLMode;
import com.telmerex.tcdl.TCDLProcessor;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;
import com.telmerex.web.XSLTProcessor;
import com.telmerex.web.jsp.JSPPage;
import com.telmerex.web.jsp.JSPProcessor;
import com.telmerex.web.jsp.JSPXSLTProcessor;

import java.io.StringWriter;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used in the context of the broker. It is used by the deployer
 * to replace broker components in page code. It can also be use from custom JSPs 
 * and HttpHandlers.
 *  
 */
public class ComponentPresentationAssembler
{

	private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationAssembler.class);
    private static ActionTimerFactory actionTimerFactory = ActionTimerFactory.createActionTimer(ComponentPresentationAssembler.class);
	private ComponentPresentationFactory cpFactory = null;
	
	private int publicationId = -1;
	private XSLTProcessor xsltProcessor = null;
	private JSPProcessor jspProcessor = null;
	private JSPPage page = null;
	
	/**
	 * Constructor for ComponentPresentationAssembler
	 * @param publicationId
	 */
	public ComponentPresentationAssembler(int publicationId)
	{
		// This constructor and the String one create no JSP or XSLT processor. getContent can then
		// only return static content or TCDL-rendered content.
		this.publicationId = publicationId;
		cpFactory = new ComponentPresentationFactory(publicationId);
	}
	
	/**
	 * Constructor for ComponentPresentationAssembler
	 * @param itemURI ItemURI of the publication that is passed in the context
	 */
	public ComponentPresentationAssembler(String itemURI)
	{
		// If the URI does not parse, the warning is logged and publicationId keeps its default of
		// -1. The factory below is still created with that value.
		try
        {
            TCMURI parsedItemURI = new TCMURI(itemURI);
            this.publicationId = parsedItemURI.getPublicationId();
        }
        catch (ParseException e)
        {
            LOG.warn("Unable to parse the itemURI for the publicationId", e.getMessage());
        }
		
		cpFactory = new ComponentPresentationFactory(publicationId);
	}
	
	/**
	 * Constructor for ComponentPresentationAssembler
	 * @param page
	 */
	public ComponentPresentationAssembler(JSPPage page)
	{
		// Sets page, which the XML/XSLT branch of getContent requires.
		this.publicationId = page.getPublicationId();
		cpFactory = new ComponentPresentationFactory(publicationId);
		xsltProcessor = new JSPXSLTProcessor();
		jspProcessor = new JSPProcessor(page);
		this.page = page;
	}
	
	/**
	 * Constructor for ComponentPresentationAssembler
	 * @param publicationURI ItemURI of the publication that is passed in the context
	 * @param servletContext
	 * @param request
	 * @param response
	 */
	public ComponentPresentationAssembler(String publicationURI, ServletContext servletContext,
			ServletRequest request, ServletResponse response)
	{
		try
		{
			TCMURI publicationTCMURI = new TCMURI(publicationURI);
			publicationId = publicationTCMURI.getPublicationId();
		}
		catch (ParseException e)
		{
			LOG.error("ComponentPresentationAssembler Constructor could not parse specified URI");
		}
		
		cpFactory = new ComponentPresentationFactory(publicationId);
		
		// No page is set here, so XML presentations are not rendered with XSLT by this assembler.
		xsltProcessor = new JSPXSLTProcessor();
		jspProcessor = new JSPProcessor(servletContext, request, response);
	}
	

	/**
	 * Used in the context of a broker to build a CP. For running a JSP
	 * component presentation the PageContext of the view page must be set.
	 * For running a xml component presentation an XSLTProcessor and a pageID
	 * must be set.
	 * 
	 * @param componentId
	 * @param componentTemplateId
	 * @return The DCP code of the component, template combination.
	 */
	public String getContent(int componentId, int componentTemplateId)
	{
        return getContent(componentId, componentTemplateId, new HashMap<String, String>());
	}
	
	/**
	 * Used in the context of a broker to build a CP. For running a JSP
     * component presentation the PageContext of the view page must be set.
     * For running a xml component presentation an XSLTProcessor and a pageID
     * must be set.
	 * 
	 * @param componentId
	 * @param componentTemplateId
     * @param renderParameters key/value map (optional)
	 * @return The DCP code of the component, template combination.
	 */
	public String getContent(int componentId, int componentTemplateId, Map<String, String> renderParameters)
    {
        ActionTimer actionTimer = actionTimerFactory.createTimer();
        actionTimer.startAction("TCDL processing/rendering");

        actionTimer.startAction("Retrieve CP");
        ComponentPresentation cp = cpFactory.getComponentPresentation(componentId, componentTemplateId);
        LOG.debug("ComponentPresentation.getContent(componentId=" + componentId + ";templateId=" +
            componentTemplateId + ") found: " + cp);
        actionTimer.stopAndReportAction("Retrieve CP");
        
        // Stays empty when no presentation is found, when the JSP branch runs, or when TCDL
        // rendering throws. Callers therefore get "" rather than null in all of these cases.
        String foundContent = "";
        
        if (cp != null)
        {
            // Branch order matters here. A JSP presentation runs only when there is a JSP
            // processor and its file exists; otherwise it falls through to the static or TCDL
            // branches below. This branch never sets foundContent, so the method returns an empty
            // string for it.
            if ((cp instanceof JSPComponentPresentation) && (jspProcessor != null)
                && FileUtils.isExistingFile(cp.getFileLocation()))
            {
                LOG.debug("ComponentPresentation.getContent(...) running JSP ComponentPresentation");
                jspProcessor.run((JSPComponentPresentation) cp);
            }
            else if ((cp instanceof XMLComponentPresentation) && (xsltProcessor != null) && (page != null))
            {
                // Reached only for assemblers built from a JSPPage, the only constructor that sets
                // page. XML presentations from any other assembler fall through to the static or
                // TCDL branches.
                LOG.debug("ComponentPresentation.getContent(...) rendering XML ComponentPresentation with XSLT");
                foundContent = xsltProcessor.getString((XMLComponentPresentation) cp, page.getId());
            }
            // Not Dynamic? Just return static rendered content.
            else if(!cp.isDynamic())
            {
                return cp.getContent();
            }
            // Dynamic content is rendered through the TCDL processor
            else {
                try
                {
                    actionTimer.startAction("Load render proc");
                    TCDLProcessor rendererProcessor = TCDLProcessor.getInstance();
                    actionTimer.stopAndReportAction("Load render proc");

                    actionTimer.startAction("Render Process");
                    StringWriter target = new StringWriter();
                    // The URI passed to the TCDL processor is built from this assembler's
                    // publicationId and the component id. If the constructor could not parse its
                    // URI, rendering runs with publication -1.
                    rendererProcessor.process(new TCMURI(publicationId, componentId, 64, 0).toString(),
                                              cp.getContent(), renderParameters, target, TCDLMode.RENDER, "");
                    foundContent = target.toString();
                    actionTimer.stopAndReportAction("Render Process");

                    actionTimer.stopAndReportAction("TCDL processing/rendering");
                }
                catch (ProcessingException e)
                {
                    LOG.error("Unable to render ComponentPresentation with componentId: " + componentId +
                        " and templateId: " + componentTemplateId, e);
                }
            }
        }

        return foundContent;
	}
	
	/**
	 * Used in the context of a broker to build a CP. For running a JSP
     * component presentation the PageContext of the view page must be set.
     * For running a xml component presentation an XSLTProcessor and a pageID
     * must be set.
	 * 
	 * @param componentURI
	 * @param componentTemplateURI
     * @param renderingParameters key/value pairs
	 * @return The DCP code of the component, template combination.
	 */
	public String getContent(String componentURI, String componentTemplateURI, Map<String, String> renderingParameters)
	{
		try
		{
			TCMURI cURI = new TCMURI(componentURI);
			TCMURI ctURI = new TCMURI(componentTemplateURI);
			// Only the item ids are taken from the two URIs. Their publication part is ignored,
			// and this assembler's publicationId is used instead.
			int componentId = cURI.getItemId();
			int componentTemplateId = ctURI.getItemId();
			
			// A null parameter map is replaced with an empty one, so the TCDL processor never
			// receives null.
			return getContent(componentId, componentTemplateId,
					renderingParameters != null ? renderingParameters : new HashMap<String, String>());
		}
		catch (ParseException e)
		{
			// Any unparseable URI gives an empty string, the same result as a missing
			// presentation.
			LOG.error("ComponentPresentationAssembler:getContent(String, String) got invalid uri's as parameter, returning \"\"");
			return "";
		}
	}
    
    /**
     * Used in the context of a broker to build a CP. For running a JSP
     * component presentation the PageContext of the view page must be set.
     * For running a xml component presentation an XSLTProcessor and a pageID
     * must be set.
     * 
     * @param componentURI
     * @param componentTemplateURI
     * @return The DCP code of the component, template combination.
     */
    public String getContent(String componentURI, String componentTemplateURI)
    {
        return getContent(componentURI, componentTemplateURI, new HashMap<String, String>());
    }
}
