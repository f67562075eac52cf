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
 * attributes such as {@code [@Type='filesystem']}, {@code [@Name!='x']} or {@code [@Phase]}, joined with
 * {@code and}, {@code or}, {@code not (...)} and parentheses. A path starting with '/' names the element it is
 * applied to as its first step. A value path may end with {@code @Attribute}.
 */
public final class ConfigurationHelper {

    private static final Pattern STEP = Pattern.compile("([^\\[/]+)((?:\\[[^\\]]*\\])*)");

    private static final Pattern CONDITION = Pattern.compile("@([\\w.:-]+)\\s*(?:(!?=)\\s*'([^']*)')?");

    private static final Pattern PREDICATE = Pattern.compile("\\[([^\\]]*)\\]");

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
        Matcher predicate = PREDICATE.matcher(step.group(2));
        while (predicate.find()) {
            if (!isTrue(configuration, predicate.group(1).trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluates a condition on the configuration's attributes.
     */
    private static boolean isTrue(Configuration configuration, String condition) {
        List<String> alternatives = splitOutsideParentheses(condition, " or ");
        if (alternatives.size() > 1) {
            return alternatives.stream().anyMatch(alternative -> isTrue(configuration, alternative.trim()));
        }
        List<String> parts = splitOutsideParentheses(condition, " and ");
        if (parts.size() > 1) {
            return parts.stream().allMatch(part -> isTrue(configuration, part.trim()));
        }
        if (condition.startsWith("not") && condition.substring(3).trim().startsWith("(") && condition.endsWith(")")) {
            return !isTrue(configuration, condition.substring(condition.indexOf('(') + 1, condition.length() - 1).trim());
        }
        if (condition.startsWith("(") && condition.endsWith(")")) {
            return isTrue(configuration, condition.substring(1, condition.length() - 1).trim());
        }
        Matcher test = CONDITION.matcher(condition);
        if (!test.matches()) {
            return false;
        }
        String value = configuration.getAttribute(test.group(1), null);
        if (test.group(2) == null) {
            return value != null;
        }
        return value != null && value.equals(test.group(3)) == "=".equals(test.group(2));
    }

    private static List<String> splitOutsideParentheses(String condition, String separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < condition.length(); i++) {
            char c = condition.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && condition.startsWith(separator, i)) {
                parts.add(condition.substring(start, i));
                start = i + separator.length();
            }
        }
        parts.add(condition.substring(start));
        return parts;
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
