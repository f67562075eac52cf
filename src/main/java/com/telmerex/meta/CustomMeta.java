package com.telmerex.meta;

import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meta Object for Custom Meta Fields added by the integrator.
 * <p/>
 * each custom data element is stored under it's root element name.
 */
public class CustomMeta implements Serializable, ObjectSizeProvider {
  /**
   * The Constant logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(CustomMeta.class);
  /**
   * The Constant serialVersionUID.
   */
  private static final long serialVersionUID = -570884940396252111L;

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance instead of sharing
   * one.
   */
  private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT_POOL = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }
  };

  private String name;
  private Map<String, NameValuePair> nameValues;
  private Map<String, CustomMeta> children;

  /**
   * Instantiates a new custom meta.
   *
   * @param name       the name
   * @param nameValues a map of name value pairs
   * @param children   the children
   */
  public CustomMeta(String name, Map<String, NameValuePair> nameValues, Map<String, CustomMeta> children) {
    this.name = name;
    this.nameValues = nameValues;
    // A null children map becomes an immutable empty map. nameValues has no such guard: isEmpty
    // and the value getters dereference it, so it must not be null.
    if (children == null) {
      this.children = Collections.emptyMap();
    } else {
      this.children = children;
    }
  }

  /**
   * Checks if the meta data contains no name/values.
   *
   * @return whether name/values are present
   */
  public boolean isEmpty() {
    return nameValues.isEmpty();
  }

  @Override
  public int getObjectSize() {
    int size;
    try {
      size = ObjectSize.sizeof(this);
    } catch (RuntimeException e) {
      // Fall back to a rough estimate based on the number of name/values
      LOG.debug("RuntimeException while determining size; using rough estimate", e);
      // For example, 3 name/values give (3 + 1) * 128 = 512.
      size = (nameValues.size() + 1) * 128;
    }
    return size;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the children.
   *
   * @return the children
   */
  public Map<String, CustomMeta> getChildren() {
    return children;
  }

  /**
   * Gets the map of name/values pairs for this meta element.
   *
   * @return the name values
   */
  public Map<String, NameValuePair> getNameValues() {
    // Each call builds a new map with converted values. Changes to it do not reach this object.
    return nameValues.entrySet()
      .stream()
      .collect(Collectors.toMap(Map.Entry::getKey, entry -> handleTypeInNameValuePair(entry.getValue())));
  }

  /**
   * Gets the value associated with a key.
   *
   * @param name the name
   * @return the nullable value
   * @see CustomMeta#getFirstValue(String)
   * @deprecated use {@link #getFirstValue} instead.
   */
  @Deprecated
  public Object getValue(String name) {
    if (this.nameValues.containsKey(name)) {
      NameValuePair nameValuePair = this.nameValues.get(name);
      return handleObjectType(nameValuePair.getValue());
    }
    return null;
  }

  /**
   * Gets the first value associated with a key.
   *
   * @param name the name
   * @return the nullable first value
   * @see NameValuePair#getFirstValue()
   */
  public Object getFirstValue(String name) {
    if (this.nameValues.containsKey(name)) {
      NameValuePair nameValuePair = this.nameValues.get(name);
      return handleObjectType(nameValuePair.getFirstValue());
    }
    return null;
  }

  /**
   * Gets the child for a specific custom meta element.
   *
   * @param name the name of the child
   * @return the nullable child
   */
  public CustomMeta getChild(String name) {
    if (this.children.containsKey(name)) {
      CustomMeta child = this.children.get(name);
      // The map is typed, so this check only filters out a null value stored under the key.
      if (child instanceof CustomMeta) {
        return child;
      }
    }
    return null;
  }

  /**
   * Parses object as {@link Date}.
   *
   * @param text textual value to parse
   * @return the parsed date
   * @throws ParseException if parsing fails
   */
  private Date parseObjectAsDate(String text) throws ParseException {
    return SIMPLE_DATE_FORMAT_POOL.get().parse(text);
  }

  private Object handleObjectType(final Object value) {
    // ZonedDateTime becomes Date, and BigDecimal and Double narrow to Float. A String that starts
    // with text in the pool's pattern becomes a Date. Any other value, including an unparseable
    // String, is returned unchanged.
    if (value instanceof ZonedDateTime) {
      return Date.from(((ZonedDateTime) value).toInstant());
    } else if (value instanceof BigDecimal) {
      return ((BigDecimal) value).floatValue();
    } else if (value instanceof Double) {
      return ((Double) value).floatValue();
    } else if (value instanceof String) {
      try {
        return parseObjectAsDate((String) value);
      } catch (ParseException e) {
        LOG.info("Was not able to parse value into Date");
      }
    }
    return value;
  }

  private NameValuePair handleTypeInNameValuePair(final NameValuePair nameValuePair) {
    return new NameValuePair(nameValuePair.getName(), nameValuePair.getMetadataType(),
      nameValuePair.getMultipleValues().stream().map(this::handleObjectType).collect(Collectors.toList()));
  }
}
