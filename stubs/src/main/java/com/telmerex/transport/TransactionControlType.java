/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the control type a transaction header gives its package.
 */
package com.telmerex.transport;

/**
 * What a transport package does within its transaction.
 */
public enum TransactionControlType {

    /** The package carries the content of the transaction, to be processed and committed. */
    PREPARE
}
