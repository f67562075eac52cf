package com.telmerex.storage.mapper;

import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.PublicationMeta;

/**
 * Plain holder with no validation. The ints default to 0 and the other fields to null until their
 * setters run. Every setter overwrites the current value without checks.
 */
public class PublicationMetaImpl implements PublicationMeta {
	private int id;
	private String title;
	private String key;
	private String publicationPath;
	private String publicationUrl;
	private String multimediaPath;
	private String multimediaUrl;
	private int namespaceId;
	private CustomMeta customMeta;

	/**
	 * @return int
	 */
	public int getNamespaceId() {
		return namespaceId;
	}

	/**
	 * @param namespaceId The namespaceId to set.
	 */
	public void setNamespaceId(int namespaceId) {
		this.namespaceId = namespaceId;
	}

	/**
	 * @return int
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * @param id The id to set.
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return String
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title The title to set.
	 */
	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return String
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key The key to set.
	 */
	@Override
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return String
	 */
	public String getPublicationPath() {
		return publicationPath;
	}

	/**
	 * @param publicationPath The publicationPath to set.
	 */
	@Override
	public void setPublicationPath(String publicationPath) {
		this.publicationPath = publicationPath;
	}

	/**
	 * @return String
	 */
	public String getPublicationUrl() {
		return publicationUrl;
	}

	/**
	 * @param publicationUrl The publicationUrl to set.
	 */
	@Override
	public void setPublicationUrl(String publicationUrl) {
		this.publicationUrl = publicationUrl;
	}

	/**
	 * @return String
	 */
	public String getMultimediaPath() {
		return multimediaPath;
	}

	/**
	 * @param multimediaPath The multimediaPath to set.
	 */
	@Override
	public void setMultimediaPath(String multimediaPath) {
		this.multimediaPath = multimediaPath;
	}

	/**
	 * @return String
	 */
	public String getMultimediaUrl() {
		return multimediaUrl;
	}

	/**
	 * @param multimediaUrl The multimediaUrl to set.
	 */
	@Override
	public void setMultimediaUrl(String multimediaUrl) {
		this.multimediaUrl = multimediaUrl;
	}

	/**
	 * @see com.telmerex.meta.PublicationMeta#getCustomMeta()
	 */
	public CustomMeta getCustomMeta() {
		return customMeta;
	}

	/**
	 * @see com.telmerex.meta.PublicationMeta#setCustomMeta(CustomMeta)
	 */
	@Override
	public void setCustomMeta(CustomMeta meta) {
		this.customMeta = meta;
	}
}
