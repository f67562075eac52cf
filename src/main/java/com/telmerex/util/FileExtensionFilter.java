package com.telmerex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name ends with a given suffix.
 */
public class FileExtensionFilter implements FilenameFilter {

    private final String suffix;

    public FileExtensionFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
}
