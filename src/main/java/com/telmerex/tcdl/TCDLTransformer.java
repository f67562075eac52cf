package com.telmerex.tcdl;

/**
 * The built-in processor of TRANSFORMATION mode, used when content is deployed: it processes the tags as
 * {@link TCDLRenderer} does, so that tags such as {@code tcdl:Link} are tracked for the item.
 */
public class TCDLTransformer extends TCDLRenderer {
}
