package com.telmerex.linking;

/**
 * A resolved or unresolved link: as markup, the anchor element to the URL, or the link text alone when the link is
 * not resolved and its text is to be shown then.
 */
public class Link {

    private final String url;

    private final String linkAttributes;

    private final String linkText;

    private final boolean textOnFail;

    /**
     * @param url the URL the link resolved to, or null when it did not resolve
     */
    Link(String url, String linkAttributes, String linkText, boolean textOnFail) {
        this.url = url;
        this.linkAttributes = linkAttributes;
        this.linkText = linkText == null ? "" : linkText;
        this.textOnFail = textOnFail;
    }

    public boolean isResolved() {
        return url != null;
    }

    public boolean getTextOnFail() {
        return textOnFail;
    }

    @Override
    public String toString() {
        if (!isResolved()) {
            return textOnFail ? linkText : "";
        }
        return "<a href=\"" + url + "\"" + (linkAttributes == null || linkAttributes.isEmpty() ? "" : " " + linkAttributes) + ">"
                + linkText + "</a>";
    }
}
