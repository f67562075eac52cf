package com.telmerex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a Java character encoding to the code page that names it in default_codepage_encoding.properties.
 */
public final class CodepageMapUtil {

    private static final Logger LOG = LoggerFactory.getLogger(CodepageMapUtil.class);

    private static final Properties CODE_PAGES = new Properties();

    static {
        try (InputStream input = CodepageMapUtil.class.getClassLoader().getResourceAsStream("default_codepage_encoding.properties")) {
            if (input != null) {
                CODE_PAGES.load(input);
            }
        } catch (IOException e) {
            LOG.error("Could not read default_codepage_encoding.properties", e);
        }
    }

    private CodepageMapUtil() {
    }

    /**
     * @return the code page of the encoding, or 0 when the encoding is not mapped
     */
    public static int getCodepage(String encoding) {
        for (Map.Entry<Object, Object> mapping : CODE_PAGES.entrySet()) {
            if (((String) mapping.getValue()).equalsIgnoreCase(encoding)) {
                return Integer.parseInt((String) mapping.getKey());
            }
        }
        return 0;
    }
}
