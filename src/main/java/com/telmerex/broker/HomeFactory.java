package com.telmerex.broker;

import com.telmerex.naming.CDInitialContextFactory;
import com.telmerex.util.TCDURI;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the legacy broker homes bound in the JNDI context of {@link CDInitialContextFactory},
 * by binding name or by the item type they keep.
 */
@Deprecated
public final class HomeFactory {

    private static final Logger LOG = LoggerFactory.getLogger(HomeFactory.class);

    private static final String JNDI_PREFIX = "java://comp/env/data/";

    private static final Map<Long, String> BINDING_NAMES = new HashMap<>();

    static {
        BINDING_NAMES.put(64L, "Page");
        BINDING_NAMES.put(1168231104576L, "PageMeta");
        BINDING_NAMES.put(8589934608L, "Binary");
        BINDING_NAMES.put(481036337168L, "BinaryMeta");
        BINDING_NAMES.put(206158430224L, "ComponentMeta");
        BINDING_NAMES.put(73014444080L, "ComponentPresentationMeta");
        BINDING_NAMES.put(52776558133312L, "LinkInfo");
    }

    private HomeFactory() {
    }

    /**
     * @return the home bound under the name, or null when none is
     */
    public static Object findHome(String name) {
        try {
            return new CDInitialContextFactory().getInitialContext(new Hashtable<>()).lookup(JNDI_PREFIX + name.toLowerCase());
        } catch (NamingException e) {
            LOG.warn("No home found for " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the home of the item type, or null when none is bound
     */
    public static Object findHome(long itemType) {
        String name = BINDING_NAMES.get(itemType);
        if (name == null) {
            LOG.warn("No home is known for item type " + itemType);
            return null;
        }
        return findHome(name);
    }

    public static Object findHome(TCDURI uri) {
        return findHome(uri.getItemType());
    }
}
