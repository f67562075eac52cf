/*
 * Describes a schema by its numeric id, the id of the publication it belongs to, and its content
 * as a string.
 */
package com.telmerex.broker.schemas;

public interface Schema
{
       int getSchemaId();

       int getPublicationId();

       String getContent();
}
