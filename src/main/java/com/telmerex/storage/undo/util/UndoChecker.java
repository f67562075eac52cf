package com.telmerex.storage.undo.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.deployer.Deployer;
import com.telmerex.storage.StorageManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UndoChecker {

    private static final Logger log = LoggerFactory.getLogger(UndoChecker.class);

    private static final String XPATH_UNDO_WRAPPER = "/Configuration/Global/Storages/Wrappers/Wrapper[@Name='UndoWrapper']";
    /**
     * Matches a Wrapper whose Name attribute exists and is not UndoWrapper. A Wrapper with no Name
     * attribute does not match.
     */
    private static final String XPATH_OTHER_WRAPPER = "/Configuration/Global/Storages/Wrappers/Wrapper[@Name!='UndoWrapper']";
    /**
     * An Undo processor counts when its Phase is missing or is 'processing'.
     */
    private static final String XPATH_UNDO_DEPLOY = "/Deployer/Processors/Processor[@Action='Undo' and (not (@Phase) or @Phase='processing')]/Module";
    private static final String XPATH_UNDO_BUNDLE = "/Configuration/Global/Storages/StorageBindings/Bundle[@src='undo_dao_bundle.xml']";
    /**
     * A non-Undo processor in this phase requires an Undo module in the same phase, checked
     * further down.
     */
    private static final String XPATH_PRE_TRANSACTION = "/Deployer/Processors/Processor[@Action!='Undo' and @Phase='pre-transaction']/Module";
    private static final String XPATH_POST_TRANSACTION = "/Deployer/Processors/Processor[@Action!='Undo' and @Phase='post-transaction']/Module";
    private static final String XPATH_UNDO_PRE_TRANSACTION = "/Deployer/Processors/Processor[@Action='Undo' and @Phase='pre-transaction']/Module";
    private static final String XPATH_UNDO_POST_TRANSACTION = "/Deployer/Processors/Processor[@Action='Undo' and @Phase='post-transaction']/Module";

    private static Boolean isUndoEnabled = null;

    public static boolean isUndoEnabled() {
        // The result is computed once and cached in the static field. Later changes to either
        // configuration are not seen.
        if (isUndoEnabled == null) {
            // check whether there is a UndoWrapper in cd_storage_conf.xml
            Configuration undoWrapperConf = ConfigurationHelper
                    .getConfiguration(StorageManagerFactory.getConfiguration(), XPATH_UNDO_WRAPPER);
            // check whether at least one of the other wrappers exist in cd_storage_conf.xml
            Configuration otherWrapperConf = ConfigurationHelper
                    .getConfiguration(StorageManagerFactory.getConfiguration(), XPATH_OTHER_WRAPPER);
            // check whether there is an Undo deploy module in cd_deployer_conf.xml
            Configuration undoDeploy = ConfigurationHelper.getConfiguration(Deployer.getConfiguration(), XPATH_UNDO_DEPLOY);
            // check whether undo_dao_bundle.xml bundle is included in cd_storage_conf.xml
            Configuration undoBundle = ConfigurationHelper.getConfiguration(StorageManagerFactory.getConfiguration(), XPATH_UNDO_BUNDLE);
            // check whether there is a pre-transaction phase deployment processor in cd_deployer_conf.xml
            Configuration preTransactionProcessor = ConfigurationHelper
                    .getConfiguration(Deployer.getConfiguration(), XPATH_PRE_TRANSACTION);
            // check whether there is a post-transaction phase deployment processor in cd_deployer_conf.xml
            Configuration postTransactionProcessor = ConfigurationHelper
                    .getConfiguration(Deployer.getConfiguration(), XPATH_POST_TRANSACTION);
            // check whether there is an pre-transaction undo deployment module in cd_deployer_conf.xml
            Configuration undoPreTransactionProcessor = ConfigurationHelper
                    .getConfiguration(Deployer.getConfiguration(), XPATH_UNDO_PRE_TRANSACTION);
            // check whether there is a post-transaction undo deployment module in cd_deployer_conf.xml
            Configuration undoPostTransactionProcessor = ConfigurationHelper
                    .getConfiguration(Deployer.getConfiguration(), XPATH_UNDO_POST_TRANSACTION);

            // the minimal requirements to be met are the undo processor and UndoWrapper and not more than one wrapper
            // in cd_storage_conf.xml and the undo bundle
            isUndoEnabled = (undoWrapperConf != null) && (undoDeploy != null) && (undoBundle != null) && (otherWrapperConf == null);
            // if a pre-transaction processor exists, an undo module for that phase is required as well
            if (preTransactionProcessor != null) {
                // This can only keep or clear the flag, never set it.
                isUndoEnabled = isUndoEnabled && (undoPreTransactionProcessor != null);
            }
            // if a post-transaction processor exists, an undo module for that phase is required as well
            if (postTransactionProcessor != null) {
                isUndoEnabled = isUndoEnabled && (undoPostTransactionProcessor != null);
            }
            if (isUndoEnabled) {
                log.debug("The Undo functionality is correctly configured!");
            } else {
                // Every condition that can clear the flag appends its own message, so the builder
                // is never empty in this branch.
                StringBuilder missingConf = new StringBuilder();
                if (undoWrapperConf == null) {
                    missingConf.append("Missing UndoWrapper in cd_storage_conf.xml,");
                }
                if (undoDeploy == null) {
                    missingConf.append("Missing Undo deploy module(s) in cd_deployer_conf.xml,");
                }
                if (undoBundle == null) {
                    missingConf.append("Missing Bundle[src='undo_dao_bundle.xml'] in cd_storage_conf.xml,");
                }
                if (otherWrapperConf != null) {
                    missingConf.append("Another wrapper besides UndoWrapper was configured in the cd_storage_conf.xml,");
                }
                if (preTransactionProcessor != null && undoPreTransactionProcessor == null) {
                    missingConf.append("Missing Undo deploy module for pre-transaction phase in cd_deployer_conf.xml,");
                }
                if (postTransactionProcessor != null && undoPostTransactionProcessor == null) {
                    missingConf.append("Missing Undo deploy module for post-transaction phase in cd_deployer_conf.xml,");
                }

                // The last character, a trailing comma, is dropped. For example, "Missing
                // UndoWrapper in cd_storage_conf.xml," is logged without the final comma.
                log.warn("The Undo functionality is not correctly configured because of the following issues: {}"
                				, missingConf.toString().substring(0, missingConf.toString().length() - 1));
            }
        }
        return isUndoEnabled;
    }

}
