package com.telmerex.configuration;

/**
 * Paths of the configuration values that are read in more than one place.
 */
public final class ConfigurationItem {

    /** Interval in ms between checks for timed out storage transactions (cd_storage_conf.xml). */
    public static final String TRANSACTION_INTERVAL = "/Configuration/Global/Transaction/@MonitorInterval";

    /** Time in ms after which a storage transaction is rolled back (cd_storage_conf.xml). */
    public static final String TRANSACTION_TIMEOUT = "/Configuration/Global/Transaction/@Timeout";

    /** Whether pages and binaries are found by URL case sensitively (cd_storage_conf.xml). */
    public static final String FIND_BY_URL_CASE_SENSITIVITY = "/Configuration/Global/Storages/@CaseSensitiveFindByURL";

    /** The filesystem DAOs of the DAO bundle (cd_storage_dao_bundle.xml). */
    public static final String STORAGE_DAO_BUNDLE_FILESYSTEM = "/StorageDAOBundles/StorageDAOBundle[@type='filesystem']";

    /** The database DAOs of the DAO bundle (cd_storage_dao_bundle.xml). */
    public static final String STORAGE_DAO_BUNDLE_PERSISTENCE = "/StorageDAOBundles/StorageDAOBundle[@type='persistence']";

    private ConfigurationItem() {
    }
}
