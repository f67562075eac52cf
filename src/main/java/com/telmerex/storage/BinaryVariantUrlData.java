/*
 * URL data for one binary variant: the fields of ItemUrlData plus a variant name, which equality
 * and hashing both include.
 */
package com.telmerex.storage;

import java.util.Date;
import java.util.Objects;

public class BinaryVariantUrlData extends ItemUrlData implements BinaryUrlData
{
    private String variant;

    public BinaryVariantUrlData(
            int namespaceId,
            int publicationId,
            int itemId,
            String variant,
            String path,
            String urlPath,
            Date lastPublishDate)
    {
        super(namespaceId, publicationId, itemId, path, urlPath, lastPublishDate);
        this.variant = variant;
    }

    @Override
    public String getVariant()
    {
        return this.variant;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || this.getClass() != o.getClass())
        {
            return false;
        }
        // Checks the exact class first, then the fields of ItemUrlData, and the variant last.
        if (!super.equals(o))
        {
            return false;
        }
        BinaryVariantUrlData that = (BinaryVariantUrlData) o;
        return Objects.equals(this.variant, that.variant);
    }

    @Override
    public int hashCode()
    {
        // Folds the inherited hash in with the variant, matching the fields that equals compares.
        return Objects.hash(super.hashCode(), this.variant);
    }
}
