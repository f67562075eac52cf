/*
 * Immutable holder for one resolved publication: its id, the protocol, domain, port and path it
 * was matched by, and the scan depth in force. Strategies fill fields they cannot know with empty
 * strings, and a storage lookup may put -1 in the id.
 */
package com.telmerex.dynamiccontent.publication;

public class PublicationMapping
{
	private final int publicationId;
	private final String protocol;
	private final String domain;
	private final String port;
	private final String path;
	private final int pathScanDepth;
	
	public PublicationMapping(int publicationId, String protocol, String domain, String port, String path, int pathScanDepth)
	{
		this.publicationId = publicationId;
		this.protocol = protocol;
		this.domain = domain;
		this.port = port;
		this.path = path;
		this.pathScanDepth = pathScanDepth;
	}

	public int getPublicationId()
	{
		return publicationId;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getPort()
	{
		return port;
	}

	public String getPath()
	{
		return path;
	}

	public int getPathScanDepth() {
		return pathScanDepth;
	}
}
