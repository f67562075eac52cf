package com.telmerex.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Manages a <code>Page</code>'s or a <code>TemplateBinary</code> content stored in a <code>File</code>.
 *
 */
public class CharacterDataFile implements CharacterData {
	private int namespaceId;
	private int id;
	private int publicationId;
    private File characterFile;
    private String charsetName;
	private int componentId;
	private int templateId;

	/**
	 * Creates a <code>CharacterDataFile</code> with a given publication id, item id, and file
	 * content.
	 *
	 * @param namespaceId namespace id
	 * @param publicationId publication id
	 * @param id item id
	 * @param characterFile file with character data of a <code>TemplateBinary</code> or a <code>Page</code>
	 */
    public CharacterDataFile(int publicationId, int id, File characterFile) {
        // Constructors without a namespace id use namespace 1. Without a charset name, getString
        // decodes with the platform default charset.
        this(1, publicationId, id, characterFile, null);
    }

    public CharacterDataFile(int publicationId, int id, File characterFile, String charsetName) {
        this(1, publicationId, id, characterFile, charsetName);
    }

    public CharacterDataFile(int namespaceId, int publicationId, int id, File characterFile) {
        this(namespaceId, publicationId, id, characterFile, null);
    }

    /**
     * Creates a <code>CharacterDataFile</code> with a given publication id, item id, file
     * content, and charset name.
     *
     * @param namespaceId namespace id
     * @param publicationId publication id
     * @param id item id
     * @param characterFile file with character data of a <code>TemplateBinary</code> or a <code>Page</code>
     * @param charsetName name of the charset
     */
    public CharacterDataFile(int namespaceId, int publicationId, int id, File characterFile, String charsetName) {
    	this.namespaceId = namespaceId;
        this.characterFile = characterFile;
    	this.id = id;
        this.publicationId = publicationId;
        this.charsetName = charsetName;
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

	public void setPublicationId(int publicationId) {
    	this.publicationId = publicationId;
    }

    @Override
	public InputStream getInputStream() throws IOException {
		// Each call opens a new stream over the raw file bytes, which the caller must close.
		return new FileInputStream(characterFile);
	}

	@Override
	public InputStream getInputStream(String encoding) throws IOException {
		// Re-encodes only when both names are given and differ, ignoring case. The whole file is
		// then decoded with charsetName and held in memory; otherwise the raw bytes are returned
		// unchanged.
		if (encoding != null && charsetName != null && !encoding.equalsIgnoreCase(charsetName)) {
			return new ByteArrayInputStream(getString(charsetName).getBytes(encoding));
		}
		return getInputStream();
	}

	@Override
    public String getString() throws IOException {
        return getString(charsetName);
    }

	@Override
    public String getString(String encoding) throws IOException {
        // Reads the whole file on every call; nothing is cached.
        byte[] result = Files.readAllBytes(characterFile.toPath());
        if (encoding != null) {
            return new String(result, encoding);
        }
        return new String(result);
    }

	@Override
	public String getCharsetName() {
		return charsetName;
	}

	@Override
	public String getContentType() {
		return null;
	}
}
