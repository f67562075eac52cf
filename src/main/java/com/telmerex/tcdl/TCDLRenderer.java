/*
 * Turns content holding tcdl: tags into output, one pass per call: parse splits the input into a
 * tree of text strings and Tag nodes, render walks that tree, and each registered tag gets a fresh
 * handler whose attributes and nested elements bind sets by reflection before its doStartTag and
 * doEndTag decide what replaces it. The handler registry is read once in the constructor and only
 * read afterwards. Within a call, one TransformContext and one OutputDocument are shared by all
 * handlers, post processors and tag meta listeners, and listeners are made only at the thread's
 * outermost level. Output reaches the writer only after every step succeeded.
 */
package com.telmerex.tcdl;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.tcdl.renderer.postprocessor.TagRendererPostProcessor;
import com.telmerex.user.UserManager;
import com.telmerex.util.TCMURI;
import com.telmerex.web.context.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in processor of RENDER mode: finds the {@code tcdl:} tags of a content and puts in the place of each what
 * the handler registered for its name in {@code com/telmerex/tcdl/tags.properties} makes of it. Tags without a
 * handler stay as they are.
 */
public class TCDLRenderer implements TCDLTagsProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TCDLRenderer.class);

    private static final String TAG_REGISTRY = "com/telmerex/tcdl/tags.properties";

    /**
     * Group 1 is the slash of a closing tag, group 2 the name, group 3 the quoted attributes,
     * group 4 the slash of a self-closing tag; e.g. <tcdl:link page='5'/> gives "", "link", "
     * page='5'" and "/". Markup that does not fit, such as an unquoted value, is no match and
     * stays as text.
     */
    private static final Pattern TCDL_TAG = Pattern.compile("<(/?)tcdl:([\\w.-]+)((?:\\s+[\\w:.-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>");

    /**
     * Group 2 holds a double-quoted value, group 3 a single-quoted one; exactly one of them is set
     * per match.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    /** How deep the processing of this thread is nested: content processed inside another document's (0 outside) */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Tag name to handler class, filled only by the constructor; HashMap iteration has no fixed
     * order, so listeners are created and called in no set order.
     */
    private final Map<String, Class<?>> handlers = new HashMap<>();

    public TCDLRenderer() {
        Properties registry = new Properties();
        try (InputStream input = TCDLRenderer.class.getClassLoader().getResourceAsStream(TAG_REGISTRY)) {
            registry.load(input);
            for (String name : registry.stringPropertyNames()) {
                // Trimmed because trailing spaces in a properties file stay part of the value.
                handlers.put(name, Class.forName(registry.getProperty(name).trim()));
            }
        } catch (IOException | ClassNotFoundException | NullPointerException e) {
            // A missing registry resource makes load receive null and throw NullPointerException;
            // that, an unreadable file or an unknown class name all fail construction, so no
            // renderer exists with a partial registry.
            throw new IllegalStateException("Unable to load the TCDL tag registry " + TAG_REGISTRY, e);
        }
    }

    @Override
    public void process(String itemURI, String input, Map<String, String> variables, Writer target) throws ProcessingException {
        TransformContext context = new TransformContext(itemURI, variables);
        OutputDocument document = new OutputDocument();
        List<TagRendererPostProcessor> postProcessors = new ArrayList<>();
        // Set before rendering so handlers can add post processors while they run; those run once
        // the whole content is rendered.
        context.setProperty("tagPostProcessors", postProcessors);
        setVisitor(context);
        // Read before the increment: only a call entered at depth 0 is the outermost one.
        boolean nested = DEPTH.get() > 0;
        DEPTH.set(DEPTH.get() + 1);
        try {
            List<TagMetaEventListener> listeners = new ArrayList<>();
            for (Class<?> handler : handlers.values()) {
                // the tag meta listeners keep to the outermost document: what nested content holds counts for it
                if (!nested && TagMetaEventListener.class.isAssignableFrom(handler)) {
                    // A separate instance per call, apart from the one created for each tag
                    // occurrence.
                    listeners.add((TagMetaEventListener) newInstance(handler));
                }
            }
            for (TagMetaEventListener listener : listeners) {
                // All startDocument calls come before any tag is rendered, and endDocument after
                // the post processors, so listeners span the whole processing.
                listener.startDocument(context, document);
            }
            String output = render(parse(input), context, document);
            for (TagRendererPostProcessor postProcessor : postProcessors) {
                postProcessor.execute(context);
            }
            for (TagMetaEventListener listener : listeners) {
                listener.endDocument(context, document);
            }
            // Written only after all steps succeeded; a failure before this leaves the target
            // untouched.
            target.write(output);
        } catch (TCDLTransformerException e) {
            throw new ProcessingException("Unable to process the TCDL tags of " + itemURI + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ProcessingException("Unable to write the processed content of " + itemURI, e);
        } finally {
            // Restored even on failure; otherwise later processing on a reused thread would count
            // as nested and skip the tag meta listeners.
            DEPTH.set(DEPTH.get() - 1);
        }
    }

    /**
     * When the item URI is null or not a TCM URI, the page id stays 0 and the publication id is
     * -1, as getPublicationId returns.
     */
    private static void setVisitor(TransformContext context) {
        int publicationId = context.getPublicationId();
        int pageId = 0;
        try {
            pageId = new TCMURI(context.getItemURI()).getItemId();
        } catch (ParseException | NullPointerException e) {
            LOG.debug("No page in item URI {}", context.getItemURI());
        }
        context.setProperty("webContext", new Context(String.valueOf(publicationId), pageId, publicationId));
        String userId = context.getRenderParameters().get("userId");
        // Only a numeric userId yields a user: "abc" logs a warning and sets none, while "0" makes
        // checkUser register a new visitor, since it looks up ids above 0 only and gets no login.
        if (userId != null) {
            try {
                context.setProperty("user", UserManager.checkUser(publicationId, Integer.parseInt(userId), null));
            } catch (NumberFormatException | StorageException e) {
                LOG.warn("No visitor for render parameter userId '{}': {}", userId, e.getMessage());
            }
        }
    }

    /**
     * @return the text and tags of the content, the tags with what they hold
     */
    private static List<Object> parse(String input) throws TCDLTransformerException {
        // Text between tags stays as strings and tags become Tag nodes, nested by the stack of
        // open tags; e.g. a<tcdl:x k='1'>b</tcdl:x>c gives ["a", x{k=1, children ["b"]}, "c"].
        List<Object> root = new ArrayList<>();
        Deque<Tag> open = new ArrayDeque<>();
        Matcher matcher = TCDL_TAG.matcher(input);
        int position = 0;
        while (matcher.find()) {
            // New text and tags go to the innermost open tag, else to the top level.
            List<Object> current = open.isEmpty() ? root : open.peek().children;
            if (matcher.start() > position) {
                current.add(input.substring(position, matcher.start()));
            }
            position = matcher.end();
            String name = matcher.group(2);
            if (!matcher.group(1).isEmpty()) {
                // A closing tag must match the innermost open tag, so <tcdl:a><tcdl:b></tcdl:a>
                // fails here.
                if (open.isEmpty() || !open.peek().getName().equals(name)) {
                    throw new TCDLTransformerException("Closing tag tcdl:" + name + " has no opening tag");
                }
                open.pop();
                continue;
            }
            Map<String, String> attributes = new LinkedHashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(matcher.group(3));
            while (attribute.find()) {
                // A repeated attribute name keeps its first position and its last value.
                attributes.put(attribute.group(1), decode(attribute.group(2) != null ? attribute.group(2) : attribute.group(3)));
            }
            Tag tag = new Tag(name, attributes, matcher.group(), !matcher.group(4).isEmpty());
            current.add(tag);
            // Self-closing tags are never pushed, so nothing nests inside them.
            if (!tag.isEmpty()) {
                open.push(tag);
            }
        }
        if (!open.isEmpty()) {
            // Reports the innermost tag still open at the end.
            throw new TCDLTransformerException("Tag tcdl:" + open.peek().getName() + " is not closed");
        }
        // Text after the last tag; an input without tags becomes this one string, and an empty
        // input an empty list.
        if (position < input.length()) {
            root.add(input.substring(position));
        }
        return root;
    }

    private static String decode(String value) {
        // &amp; goes last so an escaped entity stays an entity: &amp;lt; becomes &lt;, not <.
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private String render(List<Object> nodes, TransformContext context, OutputDocument document) throws TCDLTransformerException {
        StringBuilder output = new StringBuilder();
        for (Object node : nodes) {
            // Strings are copied unchanged; only Tag nodes reach handlers.
            output.append(node instanceof Tag ? render((Tag) node, context, document) : node);
        }
        return output.toString();
    }

    private String render(Tag tag, TransformContext context, OutputDocument document) throws TCDLTransformerException {
        Class<?> handlerClass = handlers.get(tag.getName());
        if (handlerClass == null) {
            LOG.debug("No handler is registered for tcdl:{}, the tag stays", tag.getName());
            // An unregistered tag is rebuilt from its markup, its rendered children and a closing
            // tag, so registered tags inside it are still processed; the closing tag is always
            // written as </tcdl:name>.
            return tag.isEmpty() ? tag.getMarkup() : tag.getMarkup() + render(tag.children, context, document) + "</tcdl:" + tag.getName() + ">";
        }
        for (Method method : handlerClass.getMethods()) {
            // Every public setRequiredX method, inherited ones included, demands an attribute X in
            // any letter case, checked before a handler exists; e.g. setRequiredPageId is met by
            // pageid="1".
            if (method.getName().startsWith("setRequired") && !hasAttribute(tag, method.getName().substring("setRequired".length()))) {
                throw new TCDLTransformerException("Tag tcdl:" + tag.getName() + " misses its attribute "
                        + method.getName().substring("setRequired".length()));
            }
        }
        // A fresh handler per tag occurrence, so handler fields never carry over between tags; the
        // class needs a no-argument constructor and must implement TagHandlerBase.
        TagHandlerBase handler = (TagHandlerBase) newInstance(handlerClass);
        List<Object> body = bind(handler, tag);
        StringBuffer tagBody = new StringBuffer();
        // The body is rendered after doStartTag, so it follows whatever doStartTag put in tagBody;
        // any return value but SKIP_BODY includes it.
        if (handler.doStartTag(tag, tagBody, context, document) != TagHandlerBase.SKIP_BODY) {
            tagBody.append(render(body, context, document));
        }
        // What doEndTag returns replaces the whole tag, body included.
        return handler.doEndTag(tag, tagBody, context, document);
    }

    /**
     * Sets the attributes and nested elements of the tag on the object (a tag handler or a nested element's object).
     *
     * @return what the tag holds besides the nested elements the object takes
     */
    private static List<Object> bind(Object target, Tag tag) throws TCDLTransformerException {
        Class<?> type = target.getClass();
        for (Map.Entry<String, String> attribute : tag.getAttributes().entrySet()) {
            // setRequiredX wins over setX; names match in any letter case, and an attribute with
            // neither setter is ignored.
            Method setter = find(type, "setRequired" + attribute.getKey(), String.class);
            setter = setter != null ? setter : find(type, "set" + attribute.getKey(), String.class);
            if (setter != null) {
                invoke(setter, target, attribute.getValue());
            }
        }
        List<Object> body = new ArrayList<>();
        StringBuilder elementData = new StringBuilder();
        for (Object child : tag.children) {
            // A nested tag taken as an element leaves the body; other tags stay to be rendered but
            // add no element data, and text goes to both: e.g. children ["  hi ", unbound tag]
            // stay in the body and give element data "hi".
            if (!(child instanceof Tag && bindElement(target, (Tag) child))) {
                body.add(child);
                elementData.append(child instanceof Tag ? "" : child);
            }
        }
        Method setElementData = find(type, "setElementData", String.class);
        if (setElementData != null) {
            // Only direct text children count, trimmed, and they are set after the attributes.
            invoke(setElementData, target, elementData.toString().trim());
        }
        return body;
    }

    private static boolean bindElement(Object target, Tag element) throws TCDLTransformerException {
        Class<?> type = target.getClass();
        Method create = find(type, "create" + element.getName(), null);
        // createX takes no parameter; addX and setX must take one parameter that is not a String,
        // which leaves setX(String) to attributes.
        Method add = find(type, "add" + element.getName(), Object.class);
        Method set = find(type, "set" + element.getName(), Object.class);
        if (create == null && add == null && set == null) {
            return false;
        }
        // createX supplies the object when present, else a new instance of addX's parameter type,
        // else of setX's; afterwards addX always receives it, while setX is called only without
        // createX.
        Object nested = create != null ? invoke(create, target) : newInstance((add != null ? add : set).getParameterTypes()[0]);
        // Recursive, so elements nest to any depth; what an element holds beyond its own elements
        // only becomes its element data and is never rendered.
        bind(nested, element);
        if (add != null) {
            invoke(add, target, nested);
        } else if (create == null) {
            invoke(set, target, nested);
        }
        return true;
    }

    private static boolean hasAttribute(Tag tag, String name) {
        // Case-insensitive, matching how find resolves setter names.
        return tag.getAttributes().keySet().stream().anyMatch(name::equalsIgnoreCase);
    }

    /**
     * @param parameter null for a method without parameters, String for one String parameter, Object for one
     *        parameter of another type
     */
    private static Method find(Class<?> type, String name, Class<?> parameter) {
        for (Method method : type.getMethods()) {
            // The first match in getMethods order is taken, an order the platform does not fix;
            // for Object, any single non-String parameter matches, primitives included.
            if (method.getName().equalsIgnoreCase(name) && (parameter == null ? method.getParameterCount() == 0
                    : method.getParameterCount() == 1 && (method.getParameterTypes()[0] == String.class) == (parameter == String.class))) {
                return method;
            }
        }
        return null;
    }

    private static Object invoke(Method method, Object target, Object... arguments) throws TCDLTransformerException {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // InvocationTargetException wraps what the called method threw; the cause is kept.
            throw new TCDLTransformerException("Unable to call " + method.getName() + " of " + target.getClass().getName(), e);
        }
    }

    private static Object newInstance(Class<?> type) throws TCDLTransformerException {
        try {
            // getDeclaredConstructor also finds a non-public constructor, but calling an
            // inaccessible one fails with a reflection error caught below.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new TCDLTransformerException("Unable to create " + type.getName(), e);
        }
    }
}
