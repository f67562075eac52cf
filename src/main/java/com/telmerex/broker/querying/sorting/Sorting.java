package com.telmerex.broker.querying.sorting;

/**
 * The order of the results of a broker query: by a property of the queried items, ascending or descending.
 */
public class Sorting {

    private final String property;

    private final boolean descending;

    public Sorting(String property, boolean descending) {
        this.property = property;
        this.descending = descending;
    }

    public String getProperty() {
        return property;
    }

    public boolean isDescending() {
        return descending;
    }
}
