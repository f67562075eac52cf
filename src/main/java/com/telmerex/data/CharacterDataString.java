package com.telmerex.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Manages a <code>Page or a TemplateBinary content stored in a String</code>
 *
 * 
 */
public class CharacterDataString implements CharacterData {
	
    /**
     * Wraps an in-memory string. Each stream read encodes the whole string again, with the stored
     * charset or UTF-8.
     */
    private int id;
	private int publicationId;
    private String characterContent;
    private String contentType;
    private String charsetName;
	private int namespaceId;
	private int componentId;
	private int templateId;
    
    /**
     * Creates a <code>CharacterDataString</code> with a given publication id, item id, and String
     * content.
     * 
     * @param publicationId publication id
     * @param id item id
     * @param characterContent String containing character data <code>TemplateBinary</code> or a <code>Page</code>
     */
    public CharacterDataString(int publicationId, int id, String characterContent) {
        // Namespace id defaults to 1. With no charset name, the content is encoded as UTF-8 when
        // read as a stream.
        this(1, publicationId, id, characterContent, null);
    }

    /**
     * Namespace id defaults to 1. The charset name is what getInputStream uses to encode the
     * content.
     */
    public CharacterDataString(int publicationId, int id, String characterContent, String charsetName) {
        this(1, publicationId, id, characterContent, charsetName);
    }

    /**
     * Creates a <code>CharacterDataString</code> with a given namespace id, publication id, item id,
     * and String content.
     * 
     * @param namespaceId namespace id
     * @param publicationId publication id
     * @param id item id
     * @param characterContent String containing character data <code>TemplateBinary</code> or a <code>Page</code>
     */
    public CharacterDataString(int namespaceId, int publicationId, int id, String characterContent) {
        this(namespaceId, publicationId, id, characterContent, null);
    }
    
    /**
     * Creates a <code>CharacterDataString</code> with a given namespace id, publication id, item id,
     * and String content, and charset name.
     * 
     * @param namespaceId namespace id
     * @param publicationId publication id
     * @param id item id
     * @param characterContent String containing character data <code>TemplateBinary</code> or a <code>Page</code>
     * @param charsetName charset name
     */
    public CharacterDataString(int namespaceId, int publicationId, int id, String characterContent, String charsetName) {
    	// Through this constructor the content type stays null, and the component and template ids
    	// stay 0.
    	this.namespaceId = namespaceId;
        this.characterContent = characterContent;
        this.id = id;        
        this.publicationId = publicationId;
        this.charsetName = charsetName;
    }
    
    /**
     * Creates a <code>CharacterDataString</code> with a given namespace id, publication id, item id,
     * and String content, charset name, and content type.
     * 
     * @param namespaceId namespace id
     * @param publicationId publication id
     * @param id item id
     * @param characterContent String containing character data <code>TemplateBinary</code> or a <code>Page</code>
     * @param charsetName charset name
     * @param contentType content type
     */
    public CharacterDataString(int namespaceId, int publicationId, int id, String characterContent, String charsetName, String contentType) {
    	this.namespaceId = namespaceId;
    	this.characterContent = characterContent;
    	this.id = id;        
    	this.publicationId = publicationId;
    	this.charsetName = charsetName;
    	this.contentType = contentType;
    }
    
    /**
     * Creates a <code>CharacterDataString</code> with a given namespace id, publication id, item id,
     * and String content, charset name, content type, component id, and template id.
     *
     * @param namespaceId namespace id
     * @param publicationId publication id
     * @param id item id
     * @param characterContent String containing character data <code>TemplateBinary</code> or a <code>Page</code>
     * @param charsetName charset name
     * @param contentType content type
     * @param componentId component id
     * @param templateId template id
     */
    public CharacterDataString(int namespaceId, int publicationId, int id, String characterContent, String charsetName, String contentType, int componentId, int templateId) {
        this.namespaceId = namespaceId;
        this.characterContent = characterContent;
        this.id = id;
        this.publicationId = publicationId;
        this.charsetName = charsetName;
        this.contentType = contentType;
        this.componentId = componentId;
        this.templateId = templateId;
    }

    @Override
    public int getNamespaceId() {
    	return namespaceId;
    }

    @Override
    public int getId() {
    	return id;
    }

    public void setId(int id) {
    	this.id = id;
    }

    /**
     * Encodes with the charset given at construction, or with UTF-8 when none was given. An
     * unknown charset name fails with UnsupportedEncodingException, which is an IOException. The
     * content must not be null here.
     */
    @Override
	public InputStream getInputStream() throws IOException {
        if (charsetName != null) {
            return new ByteArrayInputStream(characterContent.getBytes(charsetName));
        }
        else {
            return new ByteArrayInputStream(characterContent.getBytes("UTF-8"));
        }
	}

	@Override
	public InputStream getInputStream(String encoding) throws IOException {
        // An explicit encoding overrides the stored charset. A null encoding falls back to the
        // stored charset, then to UTF-8.
        if (encoding != null) {
            return new ByteArrayInputStream(characterContent.getBytes(encoding));
        }
        else {
            return getInputStream();
        }
	}

	@Override
	public int getPublicationId() {
    	return publicationId;
    }

	@Override
	public int getComponentId() {
		return componentId;
	}

	@Override
	public int getTemplateId() {
		return templateId;
	}

	@Override
	public String getCharsetName() {
        return charsetName;
    }

    @Override
    public String getString() throws IOException {
        return characterContent;
    }

    /**
     * The content is already text, so it is returned as is and the encoding plays no part.
     */
    @Override
    public String getString(String encoding) throws IOException {
        return characterContent;
    }

	public void setPublicationId(int publicationId) {
    	this.publicationId = publicationId;
    }

    @Override
    public String getContentType() {
        return contentType;
    }
}
