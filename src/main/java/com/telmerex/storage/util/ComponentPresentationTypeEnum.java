package com.telmerex.storage.util;

/**
 * The kinds of component presentation content, with the file extension and folder each is stored under.
 */
public enum ComponentPresentationTypeEnum {
    JSP(".jsp", "jsp"),
    ASP(".asp", "asp"),
    ASCX(".ascx", "ascx"),
    XML(".xml", "xml"),
    TXT(".txt", "txt"),
    REL(".rel", "rel");

    private final String extension;

    private final String baseFolderName;

    ComponentPresentationTypeEnum(String extension, String baseFolderName) {
        this.extension = extension;
        this.baseFolderName = baseFolderName;
    }

    public String getExtension() {
        return extension;
    }

    public String getBaseFolderName() {
        return baseFolderName;
    }
}
