/*
 * Holds the string keys shared by the storage utilities: configuration attribute and element
 * names, driver fragments together with the database type codes they map to, Spring bean name
 * suffixes, and names used for storage lookups. Package-private members are visible only inside
 * com.telmerex.storage.util, while the public ones can be reached from other packages.
 */
package com.telmerex.storage.util;

public class Constants {

    static final String DATASOURCE_PROPERTY_CONFIG_NAME = "Property";
    static final String DATASOURCE_PROPERTY_NAME = "Name";
    static final String DATASOURCE_PROPERTY_VALUE = "Value";
    static final String DATASOURCE_CLASS_CONFIG_NAME = "Class";

    /**
     * Attribute read by AbstractSpringBeanConfigurer to get the storage id that prefixes bean
     * names.
     */
    public static final String STORAGE_ID = "Id";

    static final String DATASOURCE = "DataSource";
    static final String DIALECT = "dialect";
    static final String JNDINAME = "JNDIName";
    static final String POOL = "Pool";
    static final String URL = "Url";
    static final String DRIVER = "Driver";
    static final String USERNAME = "Username";
    static final String  PASSWORD = "Password";

    /**
     * Child elements of each mapping in the hibernate dialects file: Type is compared with the
     * resolved database type, and HibernateDialect supplies the platform string.
     */
    static final String HIBERNATE_DIALECT_TYPE_ELEMENT = "Type";
    static final String HIBERNATE_DIALECT_DIALECT_ELEMENT = "HibernateDialect";
    /**
     * Each driver fragment is searched case-sensitively in the driver class name by resolveDBType
     * and mapped to the _VALUE code after it; for example, a name containing microsoft yields
     * MSSQL.
     */
    static final String HIBERNATE_DIALECT_DRIVER_TYPE_MICROSOFT = "microsoft";
    public static final String HIBERNATE_DIALECT_DRIVER_TYPE_MICROSOFT_VALUE = "MSSQL";
    static final String HIBERNATE_DIALECT_DRIVER_TYPE_ORACLE = "Oracle";
    public static final String HIBERNATE_DIALECT_DRIVER_TYPE_ORACLE_VALUE = "ORACLESQL";
    static final String HIBERNATE_DIALECT_DRIVER_HSQLDB= "hsqldb";
    public static final String HIBERNATE_DIALECT_DRIVER_HSQLDB_VALUE= "HSQLDB";

    /**
     * Suffixes appended to the storage id to form bean names; for example, storage id default
     * gives defaultDataSource and defaultEntityManagerFactory. PersistenceUnitPostProcessor is the
     * exception, since it is used as a bean name on its own.
     */
    static final String SPRING_BEAN_BASIC_DATA_SOURCE_SUFFIX = "BasicDataSource";
    static final String SPRING_BEAN_DATA_SOURCE_SUFFIX = "DataSource";
    static final String SPRING_BEAN_DSCONNECTIONFACTORY_SUFFIX = "DSConnectionFactory";
    static final String SPRING_BEAN_ENTITYMANGER_SUFFIX = "EntityManagerFactory";
    static final String SPRING_BEAN_PERSISTENCE_UNIT_POST_PROCESSOR_SUFFIX = "PersistenceUnitPostProcessor";
    static final String SPRING_BEAN_POOL_SUFFIX = "Pool";
    static final String SPRING_BEAN_POOLABLECONNECTIONFACTORY_SUFFIX = "PoolableConnectionFactory";

    public static final String STORAGE_TYPE_PERSISTENCE = "persistence";
    public static final String PUBLICATION_ID = "publicationId";
    public static final String ITEM_TYPE = "itemType";
    public static final String TAXONOMY_ID = "taxonomyId";
    public static final String READ_RESULT = "#readResult";
    public static final String NULL_VALUE = "#null";
    public static final String BINARY_ID = "binaryId";
    public static final String BINARY_VARIANT_ID = "variantId";
}
