/*
 * Maps byte arrays to BLOB columns the way Hibernate's binary handling does, with one change. The
 * overridden loggable form shows only the length, for example <512 bytes>, so the content never
 * reaches the logs.
 */
package com.telmerex.storage.hibernatetype;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.java.PrimitiveByteArrayTypeDescriptor;
import org.hibernate.type.descriptor.sql.BlobTypeDescriptor;

/**
 * Maps a byte array to a BLOB column, and logs only its length, not the content.
 */
public class NotLoggablePrimitiveByteArrayBlobType extends AbstractSingleColumnStandardBasicType<byte[]> {

    private static final long serialVersionUID = 1L;

    public NotLoggablePrimitiveByteArrayBlobType() {
        super(BlobTypeDescriptor.DEFAULT, new PrimitiveByteArrayTypeDescriptor() {
            @Override
            public String extractLoggableRepresentation(byte[] value) {
                return value == null ? "null" : "<" + value.length + " bytes>";
            }
        });
    }

    @Override
    public String getName() {
        // The type's name is the fully qualified class name, so mappings can refer to it by that
        // name.
        return getClass().getName();
    }
}
