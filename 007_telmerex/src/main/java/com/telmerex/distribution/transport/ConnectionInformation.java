package com.telmerex.distribution.transport;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.crypto.Crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A container object that holds information related to a connection, all necessary parameter information and a name.
 * The object doesn't have any side effects over the configuration elements are takes like parameter.
 * A sample of valid configuration information is provided below:
 * <Connector connectorType="EmailConnector">
 * <Host>email.host.name</Host>
 * <Port>25</Port>
 * <ServiceUser>user</ServiceUser>
 * <ProviderType>smtp</ProviderType>
 * <TimeoutValue>60</TimeoutValue>
 * </Connector>
 */
public class ConnectionInformation {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectionInformation.class);
  private String connectorName;
  private String name;

  private Map<String, String> connectionProperties;
  private String destinationId;
  private boolean throttled;
  private int windowSize;

  /**
   * Builds a connection information object using a destination configuration object that is provided as parameter.
   *
   * @param name                     the unique name of the connection information.
   * @param destinationConfiguration the representation of the connection information.
   */
  public ConnectionInformation(String name, Configuration destinationConfiguration) {
    // The connector name comes from the configuration element's own name, such as "Connector" in
    // the sample above.
    this.connectorName = destinationConfiguration.getName();
    this.connectionProperties = new HashMap<String, String>();
    this.name = name;

    try {
      // The id is the MD5 of the configuration's toString text, so the same text always gives the
      // same id. The 16-byte digest Base64-encodes to 24 characters.
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(destinationConfiguration.toString().getBytes());
      destinationId = new String(Base64.getEncoder().encode(md.digest()));

      // Each child's trimmed content is stored encrypted under the child's name. If an exception
      // stops the loop, properties stored before it are kept. If MD5 is unavailable, the loop
      // never runs and the map stays empty.
      for (Configuration childConfig : destinationConfiguration.getChildren()) {
        String value = childConfig.getContent().trim();
        String encryptedValue = new Crypto().encrypt(value);
        connectionProperties.put(childConfig.getName(), encryptedValue);
      }

    } catch (NoSuchAlgorithmException e) {
      // Fall back to the raw configuration text as the destination id
      destinationId = destinationConfiguration.toString();
    } catch (ConfigurationException e) {
      LOG.error("Configuration is invalid.", e);
    } catch (GeneralSecurityException e) {
      LOG.error("Encrypted value cannot be obtained.", e);
    }
  }

  /**
   * JAXB needs this no-argument constructor. Every field except the property map is left null,
   * false or 0.
   */
  public ConnectionInformation() {
    this.connectionProperties = new HashMap<String, String>();
  }

  @XmlAttribute(name = "name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @XmlAttribute(name = "connectorType")
  public String getConnectorName() {
    return connectorName;
  }

  public void setConnectorName(String connectorName) {
    this.connectorName = connectorName;
  }

  /**
   * Getter for all the encrypted values in the connection information.
   * This maps are returned by this getter, but it will not contain decrypted values, instead it will
   * contain the values in their encrypted form.
   * If you want to get decrypted values you should call the getProperty(...) getter, with the property name as argument.
   *
   * @return key-value pairs of the connection information object.
   */
  @XmlElementWrapper(name = "Properties")
  public Map<String, String> getConnectionProperties() {
    // This returns the live map holding the encrypted values. Changes to it change this object.
    return connectionProperties;
  }

  public void setConnectionProperties(Map<String, String> connectionProperties) {
    this.connectionProperties = connectionProperties;
  }

  /**
   * A getter for the value of encrypted property.
   * This method decrypts the value if there is an encrypted property with the provided name.
   * Otherwise it will return null.
   *
   * @param property the name of the encrypted property.
   * @return the decrypted value for the provided property, or null if the property is not available.
   */
  public String getProperty(String property) {
    // This returns null both for a missing property and for one that fails to decrypt.
    if (connectionProperties.containsKey(property)) {
      try {
        return new Crypto().decrypt(connectionProperties.get(property));
      } catch (GeneralSecurityException e) {
        LOG.error("Could not decrypt property.", e);
      }
    }
    return null;
  }

  @XmlAttribute(name = "destinationId")
  public String getDestinationId() {
    return destinationId;
  }

  public void setDestinationId(String destinationId) {
    this.destinationId = destinationId;
  }

  /**
   * Returns the {@link Configuration} related to this connection.
   * The configuration holds the decrypted values and has a ready to use representation.
   *
   * @return {@link Configuration} for the connection.
   */
  @XmlTransient
  public Configuration getDestinationConfiguration() {
    // Each call builds a new Configuration and decrypts every value again. Editing the result does
    // not change the stored properties.
    Configuration destinationConfiguration = new Configuration(getConnectorName());
    for (Map.Entry<String, String> entry : getConnectionProperties().entrySet()) {

      try {
        String decryptedValue = new Crypto().decrypt(entry.getValue());
        Configuration connectionConfig = new Configuration(entry.getKey());
        connectionConfig.setContent(decryptedValue);
        destinationConfiguration.addConfiguration(connectionConfig);
      } catch (GeneralSecurityException e) {
        // This value could not be decrypted, therefore it will be skipped
      }
    }
    return destinationConfiguration;
  }

  @XmlAttribute(name = "throttled")
  public boolean isThrottled() {
    return throttled;
  }

  public void setThrottled(boolean throttled) {
    this.throttled = throttled;
  }

  @XmlTransient
  public int getWindowSize() {
    // Because of @XmlTransient this value is not marshalled, so it reads 0 after unmarshalling.
    return windowSize;
  }

  public void setWindowSize(int windowSize) {
    this.windowSize = windowSize;
  }
}
