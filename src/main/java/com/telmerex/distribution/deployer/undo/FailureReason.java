package com.telmerex.distribution.deployer.undo;

/**
 * Why undoing a transaction, or one of its items, failed.
 */
public enum FailureReason {
    /** An earlier version of an item is not kept. */
    NO_CONTENT,
    /** The transaction has no undo data. */
    NO_TRANSACTION,
    /** A later transaction changed the item again. */
    SUBSEQUENT
}
