/*
 * Holds a schema's content text and its schema and publication ids, read through the Schema
 * interface and filled in afterwards by the public setters.
 */
package com.telmerex.broker.schemas;

public class SchemaImpl implements Schema {
	
	private SchemaHome schemaHome;
	
	private String content;
	
	private int schemaId;
	private int publicationId;

	/**
	 * Only keeps the SchemaHome reference, so content stays null and both ids stay 0 until the
	 * setters are called.
	 */
	public SchemaImpl(SchemaHome schemaHome) {
		this.schemaHome = schemaHome;
	}
	
	@Override
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public int getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(int schemaId) {
		this.schemaId = schemaId;
	}

	@Override
	public int getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(int publicationId) {
		this.publicationId = publicationId;
	}
	
}
