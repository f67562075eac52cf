/*
 * Parses a package file name into a package type and a transaction URI, and orders packages by
 * that transaction's item id. The constructor splits the name at the last occurrence of the
 * TP_TYPE marker. The text up to and including the marker becomes the transaction URI, and the
 * text after it names the type. The type predicates then sort the types into transaction-control,
 * final-stage control and content packages.
 */
package com.telmerex.deployer.model;

import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a deployable TCI package.
 * Describes the {@link DeployPackageType}, transactionId and location of the package.
 */
public class DeployPackage implements Comparable<DeployPackage>
{
    private final static Logger LOG = LoggerFactory.getLogger(DeployPackage.class);

    public static enum DeployPackageType
    {
        COMMIT("Commit"),
        ROLLBACK("Rollback"),
        CONTENT("Content"),
        PREPARE("Prepare"),
        ABORT("Abort"),
        UNDO("Undo"),
        UNDOCOMMIT("UndoCommit"),
        UNDOROLLBACK("UndoRollback"),
        UNDOPREPARE("UndoPrepare"),
        ;

        private final String name;

        DeployPackageType(String name)
        {
            this.name = name;
        }

        /**
         * Matches case-insensitively against the display names, so "undocommit" gives UNDOCOMMIT.
         * ABORT is folded into ROLLBACK, so no package ever carries ABORT, and any unmatched name,
         * including null, falls back to CONTENT.
         */
        public static DeployPackageType getTypeForName(String name)
        {
            for (DeployPackageType type : DeployPackageType.values())
            {
                if (type.name.equalsIgnoreCase(name))
                    return type == ABORT ? ROLLBACK : type;
            }
            return CONTENT;
        }
    }

    private File packageLocation;
    private DeployPackageType type;
    private TCMURI transactionId;

    private static final String TP_TYPE = "66560"; // identifies transportpackages from tcm IDs

    /**
     * Creates a new DeployPackage for the given File
     */
    public DeployPackage(File packageLocation) throws ParseException
    {
        this.packageLocation = packageLocation;
        String fileName = packageLocation.getName();

        final int tpIndex = fileName.lastIndexOf(TP_TYPE);
        // Without the marker the constructor returns early, leaving type and transactionId null,
        // so every type predicate returns false for such a package.
        if (tpIndex == -1)
        {
            return;
        }

        // Skips the marker plus one separator character and drops a four-character suffix. For
        // "x-66560.Commit.zip" the marker starts at 2, so this is substring(8, 14), "Commit".
        // Names too short for this range make substring throw.
        String packageType = fileName.substring(tpIndex + TP_TYPE.length() + 1, fileName.length() - 4);
        type = DeployPackageType.getTypeForName(packageType);
        LOG.trace("Package type: " + packageType);

        // Keeps the marker itself, so the same name yields "x-66560".
        String transactionIdSection = fileName.substring(0, tpIndex + TP_TYPE.length());
        LOG.trace("Transaction Part of package: " + transactionIdSection);
        transactionId = URIUtils.createTCMURI(transactionIdSection);
        LOG.trace("TransactionId: " + transactionId.getItemId());
    }

    public File getPackageLocation()
    {
        return packageLocation;
    }

    public void setPackageLocation(final File packageLocation)
    {
        this.packageLocation = packageLocation;
    }

    public DeployPackageType getType()
    {
        return type;
    }

    public TCMURI getTransactionId()
    {
        return transactionId;
    }

    public boolean isTransactionControl()
    {
        // CONTENT, ABORT, UNDO and a null type are the only values left out.
        return type == DeployPackageType.COMMIT || type == DeployPackageType.ROLLBACK || type == DeployPackageType.PREPARE ||
               type == DeployPackageType.UNDOCOMMIT || type == DeployPackageType.UNDOROLLBACK || type == DeployPackageType.UNDOPREPARE;
    }

    public boolean isFinalStageTransactionControl()
    {
        // Same set as isTransactionControl minus the two prepare types.
        return type == DeployPackageType.COMMIT || type == DeployPackageType.ROLLBACK
               || type == DeployPackageType.UNDOCOMMIT || type == DeployPackageType.UNDOROLLBACK;
    }

    public boolean isContent()
    {
        return type == DeployPackageType.CONTENT || type == DeployPackageType.UNDO;
    }

    /**
     * Negating o compared to this equals this compared to o, so smaller item ids sort first. Both
     * packages need a transactionId.
     */
    @Override
    public int compareTo(DeployPackage o)
    {
        // Order by transaction Id ascending
        return -Integer.valueOf(o.getTransactionId().getItemId()).compareTo(Integer.valueOf(this.transactionId.getItemId()));
    }
}
