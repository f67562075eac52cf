package com.telmerex.distribution.deployer.undo;

/**
 * The report of undoing a deployer transaction.
 */
public class UndoReport {
}
