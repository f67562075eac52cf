package com.telmerex.tcdl;

import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * What the tags of one document share while it is processed: the item it belongs to, the render parameters and the
 * properties that tags set. The processor sets the properties {@code user} (the visitor named by the render parameter
 * {@code userId}), {@code webContext} and {@code tagPostProcessors}.
 */
public class TransformContext {

    private String itemURI;

    private final Map<String, String> renderParameters;

    private final Map<String, Object> properties = new HashMap<>();

    TransformContext(String itemURI, Map<String, String> renderParameters) {
        this.itemURI = itemURI;
        this.renderParameters = renderParameters != null ? renderParameters : new HashMap<String, String>();
    }

    public String getItemURI() {
        return itemURI;
    }

    public void setItemURI(String itemURI) {
        this.itemURI = itemURI;
    }

    /**
     * @return the publication of the item, or -1 when the item URI is not a TCM URI
     */
    public int getPublicationId() {
        try {
            return new TCMURI(itemURI).getPublicationId();
        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }

    public Map<String, String> getRenderParameters() {
        return renderParameters;
    }

    /**
     * @return the property set by a tag or the processor, else the render parameter of that name, else the default
     */
    public Object getProperty(String name, Object defaultValue) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        return renderParameters.containsKey(name) ? renderParameters.get(name) : defaultValue;
    }

    public void setGlobalProperty(String name, String value) {
        properties.put(name, value);
    }

    void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * @return false: the body of a tag is markup, rendering writes no code
     */
    public boolean isTagBodyCodeBlock() {
        return false;
    }
}
