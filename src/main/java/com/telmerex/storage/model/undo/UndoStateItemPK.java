/*
 * A composite key pairing a transaction id with an object key. Two instances are equal when both
 * strings match, nulls included, and their hashes come from the same two values, so they can serve
 * as map keys.
 */
package com.telmerex.storage.model.undo;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of an {@link UndoLogItem}: the transaction and the key of the object it logs.
 */
public class UndoStateItemPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transactionId;

    private String objectKey;

    /**
     * With the setters, lets the key be made empty and filled one field at a time.
     */
    public UndoStateItemPK() {
    }

    public UndoStateItemPK(String transactionId, String objectKey) {
        this.transactionId = transactionId;
        this.objectKey = objectKey;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    /**
     * Both parts are strings, so each goes through Objects.equals: a key whose transaction id is
     * null equals another with null there when the object keys also match.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof UndoStateItemPK && Objects.equals(transactionId, ((UndoStateItemPK) other).transactionId)
                && Objects.equals(objectKey, ((UndoStateItemPK) other).objectKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(transactionId, objectKey);
    }
}
