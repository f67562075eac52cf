package com.telmerex.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Character content of a published item (a page, or a component presentation) with the ids it belongs to.
 */
public interface CharacterData extends Serializable {

    int getNamespaceId();

    int getPublicationId();

    /**
     * Gets the id of the item the content belongs to.
     *
     * @return the item id
     */
    int getId();

    /**
     * Gets the id of the component, for the content of a component presentation.
     *
     * @return the component id, 0 for other content
     */
    int getComponentId();

    /**
     * Gets the id of the template, for the content of a component presentation.
     *
     * @return the template id, 0 for other content
     */
    int getTemplateId();

    /**
     * Gets the name of the charset the content is stored in.
     *
     * @return the charset name, or null when it is not known
     */
    String getCharsetName();

    /**
     * Gets the MIME type of the content.
     *
     * @return the content type, or null when it is not known
     */
    String getContentType();

    /**
     * Gets the content as text, decoded with its own charset.
     *
     * @return the content
     * @throws IOException if the content cannot be read
     */
    String getString() throws IOException;

    /**
     * Gets the content as text, decoded with the given encoding.
     *
     * @param encoding the encoding to decode with
     * @return the content
     * @throws IOException if the content cannot be read or the encoding is not supported
     */
    String getString(String encoding) throws IOException;

    /**
     * Opens the content as bytes.
     *
     * @return a stream of the content; the caller closes it
     * @throws IOException if the content cannot be read
     */
    InputStream getInputStream() throws IOException;

    /**
     * Opens the content as bytes in the given encoding.
     *
     * @param encoding the encoding of the bytes
     * @return a stream of the content; the caller closes it
     * @throws IOException if the content cannot be read or the encoding is not supported
     */
    InputStream getInputStream(String encoding) throws IOException;
}
