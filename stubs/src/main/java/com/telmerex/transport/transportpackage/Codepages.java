/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): maps the code pages the package gives to charsets.
 */
package com.telmerex.transport.transportpackage;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Maps Windows code page numbers, as the package gives them, to Java charset names.
 */
final class Codepages {

    private Codepages() {
    }

    /**
     * @return the charset name of the code page, or null for none (0) or one Java does not know
     */
    static String charsetName(int codePage) {
        switch (codePage) {
            case 0:
                return null;
            case 65001:
                return "UTF-8";
            case 1200:
                return "UTF-16LE";
            case 1201:
                return "UTF-16BE";
            case 20127:
                return "US-ASCII";
            case 28591:
                return "ISO-8859-1";
            default:
                try {
                    return Charset.forName("cp" + codePage).name();
                } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                    return null;
                }
        }
    }
}
