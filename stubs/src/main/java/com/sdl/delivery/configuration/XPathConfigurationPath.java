/* Stand-in for the SDL delivery configuration library: a configuration path given as an XPath expression. */
package com.sdl.delivery.configuration;

/**
 * A {@link ConfigurationPath} holding an XPath expression. Relative paths are evaluated from the
 * configuration they are applied to; paths starting with "/" from the document root.
 */
public class XPathConfigurationPath implements ConfigurationPath {

    private final String path;

    public XPathConfigurationPath(String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
