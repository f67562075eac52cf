/*
 * Rejects custom metadata whose string value exceeds 3400 bytes by throwing StorageException;
 * checkItemMeta applies that check to each custom value of an item.
 */
package com.telmerex.storage.util;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.ItemMeta;

/**
 * Used for checking metadata values against the supported storage sizes
 *
 */
public class StorageChecker {


    public static void checkCustomMeta(CustomMetaValue customMetaValue) throws StorageException {
        // The limit counts bytes from getBytes(), using the platform default charset: 1701
        // two-byte characters give 3402 bytes and fail, while 3400 ASCII characters pass. Null
        // values pass.
        if (customMetaValue != null && (customMetaValue.getStringValue() != null && customMetaValue.getStringValue().getBytes().length > 3400)) {
            throw new StorageException("CustomMeta field, StringValue, is bigger than the supported size of 3400 bytes!");
        }
    }

    public static void checkItemMeta(ItemMeta pageMeta) throws StorageException {
        if (pageMeta != null) {
            // The first oversized value ends the loop with the exception.
            for (CustomMetaValue value : pageMeta.getCustomMetaValues()) {
                checkCustomMeta(value);
            }
        }
    }
}
