/*
 * Turns an item's custom metadata XML into a CustomMeta object through a pluggable processing
 * step. configure can replace the default flattening processor with a class named in the
 * configuration. getFullCustomMeta attaches type information to the document, passes it through
 * that processor, converts the result and stores it back on the item. configure must run before
 * getFullCustomMeta for a configured processor to take effect.
 */
package com.telmerex.broker.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.meta.custom.CustomMetaProcessor;
import com.telmerex.broker.meta.custom.DOMToCustomMetaConvertor;
import com.telmerex.broker.meta.custom.FlatteningCustomMetaProcessor;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.FullItemMeta;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Base class for SQL-based item metadata homes. 
 * <br>
 *
 * @deprecated
 */

@Deprecated
public abstract class SQLItemMetaHome implements Configurable
{
    private static Logger log = LoggerFactory.getLogger(SQLItemMetaHome.class);

    /**
     * Configuration parameter read by configure. When it is absent, the default processor stays in
     * place.
     */
    private static final String CONFIG_CUSTOM_META_PROCESSOR = "CustomMetaProcessor";

    /**
     * Per-instance processor used by getFullCustomMeta. It is replaced only when configure
     * succeeds in creating the named class.
     */
    protected CustomMetaProcessor processor = new FlatteningCustomMetaProcessor();

    public void configure(Configuration configuration) throws ConfigurationException
    {
    	try
    	{
	    	// A null default means a missing parameter returns null here and leaves the processor
	    	// unchanged.
	    	String processorClassName = configuration.getParameterValue(CONFIG_CUSTOM_META_PROCESSOR, null);
	    	
	    	if (processorClassName != null)
	    	{
		    	Class processorClass = Class.forName(processorClassName);
		 		// newInstance needs an accessible no-argument constructor. The field is assigned
		 		// only after the cast succeeds, so each of the four failures caught below is
		 		// logged as a warning and swallowed, keeping the earlier processor.
		 		processor = (CustomMetaProcessor) processorClass.newInstance();
	    	}
    	}
    	catch (ClassNotFoundException e)
    	{
    	    log.warn("Processor class not found, using default CustomMetaProcessor: FlatteningCustomMetaProcessor", e);
    	}
    	catch (IllegalAccessException e)
    	{
    	    log.warn("Could not access processor class, using default CustomMetaProcessor: FlatteningCustomMetaProcessor", e);
    	}
    	catch (InstantiationException e)
    	{
    	    log.warn("Could not instantiate processor, using default CustomMetaProcessor: FlatteningCustomMetaProcessor", e);
    	}
    	catch (ClassCastException e)
    	{
    	    log.warn("Processor class does not implement com.telmerex.broker.meta.CustomMetaProcessor, using default CustomMetaProcessor: FlatteningCustomMetaProcessor", e);
    	}
    }
    
    protected CustomMeta getFullCustomMeta(Object itemMeta) throws StorageException
    {
        // Any other object, including null, gives null because instanceof is false for it.
        if (itemMeta instanceof FullItemMeta)
        {
            FullItemMeta fullComponentMeta = (FullItemMeta) itemMeta;
            Document document = fullComponentMeta.getCustomMetaAsDocument();
            if (document != null)
            {
                HashMap typeMap = fullComponentMeta.getCustomMetaTypeMap();

                // Type information goes onto the root element before the processor runs, and the
                // same typeMap is reused for the conversion below.
                DOMToCustomMetaConvertor.addTypeInfo(document.getDocumentElement(), typeMap);

                // The processor's returned document replaces the original one for the conversion
                // step.
                document = processor.process(document);

                CustomMeta customMeta = DOMToCustomMetaConvertor.getCustomMeta(document, typeMap);

                // keep the converted custom meta on the item itself
                fullComponentMeta.setInternalCustomMeta(customMeta);

                // The returned object is the same one just set as the item's internal custom meta.
                return customMeta;
            }
            // A FullItemMeta with no custom meta document gives null, and its internal custom meta
            // is left untouched.
            return null;
        }
        return null;
    }
}
