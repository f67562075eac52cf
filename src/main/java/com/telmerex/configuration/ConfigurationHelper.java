package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds configurations and values in a configuration tree by an XPath-like path.
 * <p/>
 * A path is a list of element names separated by '/', each optionally followed by conditions on
 * attributes such as {@code [@Type='filesystem']}. A path starting with '/' names the element it is
 * applied to as its first step. A value path may end with {@code @Attribute}.
 */
public final class ConfigurationHelper {

    private static final Pattern STEP = Pattern.compile("([^\\[/]+)((?:\\[[^\\]]*\\])*)");

    private static final Pattern CONDITION = Pattern.compile("@([\\w.:-]+)\\s*=\\s*'([^']*)'");

    private ConfigurationHelper() {
    }

    /**
     * Returns the first configuration found at the path, or null.
     */
    public static Configuration getConfiguration(Configuration configuration, String path) {
        List<Configuration> found = getConfigurations(configuration, path);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns all configurations found at the path, in document order.
     */
    public static List<Configuration> getConfigurations(Configuration configuration, String path) {
        if (configuration == null) {
            return Collections.emptyList();
        }
        List<Configuration> current = new ArrayList<>();
        String relativePath = path;
        if (path.startsWith("/")) {
            relativePath = path.substring(1);
            Matcher rootStep = STEP.matcher(relativePath);
            if (!rootStep.lookingAt() || !matches(configuration, rootStep)) {
                return Collections.emptyList();
            }
            relativePath = relativePath.substring(rootStep.end());
        }
        current.add(configuration);
        for (String step : relativePath.split("/(?![^\\[]*\\])")) {
            if (step.isEmpty()) {
                continue;
            }
            Matcher stepMatcher = STEP.matcher(step);
            if (!stepMatcher.matches()) {
                return Collections.emptyList();
            }
            List<Configuration> next = new ArrayList<>();
            for (Configuration parent : current) {
                for (Configuration child : parent.getChildren()) {
                    if (matches(child, stepMatcher)) {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    private static boolean matches(Configuration configuration, Matcher step) {
        String name = step.group(1).trim();
        if (!"*".equals(name) && !name.equals(configuration.getName())) {
            return false;
        }
        Matcher condition = CONDITION.matcher(step.group(2));
        while (condition.find()) {
            if (!condition.group(2).equals(configuration.getAttribute(condition.group(1), null))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the value at the path: the attribute named by a last step {@code @Name}, else the attribute
     * of that name on the configuration the rest of the path finds, else the content of the element found.
     */
    public static String getStringValue(Configuration configuration, String path, String defaultValue) {
        int lastStep = path.lastIndexOf('/');
        String attribute = path.substring(lastStep + 1);
        Configuration owner = lastStep < 0 ? configuration : getConfiguration(configuration, path.substring(0, lastStep));
        if (owner != null && owner.hasAttribute(attribute.replace("@", ""))) {
            return owner.getAttribute(attribute.replace("@", ""), defaultValue);
        }
        Configuration element = attribute.startsWith("@") ? null : getConfiguration(configuration, path);
        return element != null ? element.getContent().trim() : defaultValue;
    }

    public static boolean getBooleanValue(Configuration configuration, String path, boolean defaultValue) {
        String value = getStringValue(configuration, path, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getIntValue(Configuration configuration, String path, int defaultValue) throws ConfigurationException {
        String value = getStringValue(configuration, path, null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Value '" + value + "' at " + path + " is not a number", e);
        }
    }

    /**
     * Sets the attribute named by the last step {@code @Name} of the path on the configuration found.
     */
    public static void setStringValue(Configuration configuration, String path, String value) throws ConfigurationException {
        int lastStep = path.lastIndexOf("/@");
        Configuration owner = lastStep < 0 ? null : getConfiguration(configuration, path.substring(0, lastStep));
        if (owner == null) {
            throw new ConfigurationException("No configuration attribute found at " + path);
        }
        owner.setAttribute(path.substring(lastStep + 2), value);
    }
}
