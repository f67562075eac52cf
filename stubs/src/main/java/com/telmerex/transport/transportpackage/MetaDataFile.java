/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the base of the package's meta data files.
 */
package com.telmerex.transport.transportpackage;

import java.util.List;
import java.util.function.Predicate;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A meta data file of a package: the items of one type (pages, binaries, ...) with their metadata. Subclasses
 * have a public no-argument constructor.
 */
@XmlTransient
public abstract class MetaDataFile {

    /**
     * @return the item the key names, or null when the file does not hold it
     */
    public abstract Object getMetaData(MetaKey key);

    /**
     * @return the first item of the list the key matches, or null
     */
    static <T> T find(List<T> items, Predicate<T> matchesKey) {
        for (T item : items) {
            if (matchesKey.test(item)) {
                return item;
            }
        }
        return null;
    }
}
