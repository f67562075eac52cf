/*
 * Marshals objects to XML files with JAXB and keeps one JAXBContext per class in a concurrent map,
 * so a context is built once per class rather than on every call. marshalToFile looks up the
 * context for the object's runtime class through getContext and writes indented XML.
 */
package com.telmerex.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * JAXB helpers: one context per class.
 */
public final class JAXBUtil {

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private JAXBUtil() {
    }

    public static JAXBContext getContext(Class<?> type) throws JAXBException {
        // Keyed by the exact class, so a subclass gets its own entry.
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }

    /**
     * Writes the object as XML into the file.
     */
    public static void marshalToFile(Object object, File file) throws JAXBException, IOException {
        if (file == null) {
            throw new IOException("No file to write " + object.getClass().getName() + " to");
        }
        Marshaller marshaller = getContext(object.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(object, file);
    }
}
