package com.telmerex.tcdl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A TCDL tag of a content: its name, its attributes and what it holds (text and nested tags).
 */
public class Tag {

    private final String name;

    private final Map<String, String> attributes;

    private final String markup;

    private final boolean empty;

    final List<Object> children = new ArrayList<>();

    Tag(String name, Map<String, String> attributes, String markup, boolean empty) {
        this.name = name;
        this.attributes = attributes;
        this.markup = markup;
        this.empty = empty;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @return the tag as it stands in the content, without what it holds
     */
    String getMarkup() {
        return markup;
    }

    boolean isEmpty() {
        return empty;
    }
}
