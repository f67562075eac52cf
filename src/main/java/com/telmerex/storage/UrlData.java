package com.telmerex.storage;

import java.util.Date;

/**
 * Where a published item can be found: its file path and URL path.
 */
public interface UrlData {

    int getNamespaceId();

    int getPublicationId();

    int getItemId();

    String getPath();

    String getUrlPath();

    Date getLastPublishDate();
}
