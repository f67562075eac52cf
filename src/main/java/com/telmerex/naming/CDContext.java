package com.telmerex.naming;

import java.util.Hashtable;
import java.util.Properties;

import org.springframework.mock.jndi.SimpleNamingContext;

/**
 * The JNDI context of the legacy broker: the homes bound by {@link CDInitialContextFactory}, and the mapping
 * of code pages to character encodings.
 */
@Deprecated
public class CDContext extends SimpleNamingContext {

    private Properties codePageEncodingMapping = new Properties();

    public CDContext(Hashtable env, Hashtable bindings) {
        super("", bindings, env);
    }

    public void setCodePageEncodingMapping(Properties codePageEncodingMapping) {
        this.codePageEncodingMapping = codePageEncodingMapping;
    }
}
