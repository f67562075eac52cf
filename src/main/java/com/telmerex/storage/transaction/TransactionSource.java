package com.telmerex.storage.transaction;

/**
 * The program that runs a transaction.
 */
public enum TransactionSource {
    DEPLOYER
}
