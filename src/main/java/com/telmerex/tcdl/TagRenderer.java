/*
 * Marker interface that adds nothing to TagHandlerBase; tag renderers implement it.
 */
package com.telmerex.tcdl;

public interface TagRenderer extends TagHandlerBase {

}
