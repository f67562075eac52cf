/*
 * Holds and parses a delivery-side item address made of a publication id, one or more item ids, an
 * item type and an optional variant, and prints it back in that form. Equality and hashing both go
 * through toString, so two instances are equal when they print alike. The variant is never null,
 * so printing never shows null. getObjectSize gives a fixed estimate for the cache instead of
 * walking the object.
 */
package com.telmerex.util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The URI of an item in the content delivery storage: {@code tcd:<publication>-<item>[,<item>...]-<type>[-<variant>]}.
 * A component presentation has two item ids, the component's and the template's; a binary may have a variant.
 */
public class TCDURI implements Serializable, ObjectSizeProvider {

    private static final long serialVersionUID = 1L;

    /** The URI of no item. */
    public static final TCDURI NULL_URI = new TCDURI(0, 0, 0);

    private final int publicationId;

    private final long itemType;

    /**
     * The item id constructors and a successful parse store at least one id; getItemId reads the
     * first.
     */
    private final long[] itemIds;

    private final String variantId;

    public TCDURI(int publicationId, long itemType, long itemId) {
        this(publicationId, itemType, itemId, "");
    }

    public TCDURI(int publicationId, long itemType, long itemId, String variantId) {
        this(publicationId, itemType, new long[] {itemId}, variantId);
    }

    public TCDURI(int publicationId, long itemType, long[] itemIds, String variantId) {
        this.publicationId = publicationId;
        this.itemType = itemType;
        this.itemIds = itemIds;
        // Null becomes the empty string here, and toString then leaves the variant out.
        this.variantId = StringUtils.normalizeString(variantId);
    }

    /**
     * The URI of the item that a content manager URI names; the item types of both are the same.
     */
    public TCDURI(TCMURI uri) {
        // The int item type and item id widen to long, and the TCM version is dropped.
        this(uri.getPublicationId(), uri.getItemType(), uri.getItemId());
    }

    public TCDURI(String uri) throws ParseException {
        if (uri == null || !uri.startsWith("tcd:")) {
            throw new ParseException("Not a TCD URI: " + uri, 0);
        }
        // The limit of 4 keeps any further dashes inside the variant; e.g. tcd:5-12,34-64-a-b
        // gives publication 5, items [12, 34], type 64 and variant a-b.
        String[] parts = uri.substring(4).split("-", 4);
        if (parts.length < 3) {
            throw new ParseException("Not a TCD URI: " + uri, 4);
        }
        try {
            this.publicationId = Integer.parseInt(parts[0]);
            // A non-number among the comma-separated ids fails the whole parse.
            this.itemIds = Arrays.stream(parts[1].split(",")).mapToLong(Long::parseLong).toArray();
            this.itemType = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            throw new ParseException("Not a TCD URI: " + uri, 4);
        }
        this.variantId = parts.length > 3 ? parts[3] : "";
    }

    public int getPublicationId() {
        return publicationId;
    }

    public long getItemType() {
        return itemType;
    }

    public long getItemId() {
        return itemIds[0];
    }

    public long[] getCompositeItemId() {
        return itemIds;
    }

    public String getVariantId() {
        return variantId;
    }

    @Override
    public int getObjectSize() {
        // Example: one item id and no variant give 48 + 8 + 40 = 96, because the empty variant
        // still counts its 40-byte base.
        return 48 + 8 * itemIds.length + ObjectSize.sizeofString(variantId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TCDURI && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Item ids print in their stored order, so the same ids in a different order make an
        // unequal URI.
        return "tcd:" + publicationId + "-" + Arrays.stream(itemIds).mapToObj(Long::toString).collect(Collectors.joining(","))
                + "-" + itemType + (variantId.isEmpty() ? "" : "-" + variantId);
    }
}
