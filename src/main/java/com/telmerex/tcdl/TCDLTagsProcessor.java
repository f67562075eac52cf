package com.telmerex.tcdl;

import com.telmerex.deployer.ProcessingException;

import java.io.Writer;
import java.util.Map;

/**
 * Processes the TCDL tags of a content and writes the result.
 */
public interface TCDLTagsProcessor {

    /**
     * @param itemURI the TCM URI of the item the content belongs to
     * @param input the content
     * @param variables the render parameters
     * @param target where the processed content is written
     * @throws ProcessingException if a tag cannot be processed or the result cannot be written
     */
    void process(String itemURI, String input, Map<String, String> variables, Writer target) throws ProcessingException;
}
