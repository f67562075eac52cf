package com.telmerex.dynamiccontent.publication.resolver;

/**
 * Enum with the different types and weight of a Option matcher.
 */
public enum OptionMatcherType {
    /**
     * Weights are summed per mapping, so a domain match (10000) outranks a port plus path match
     * (6000 plus 10 per segment).
     */
    PROTOCOL(1),
    DOMAIN(10000),
    PORT(1000),
    PATH_BEGINNING(5000),
    PATH_SUB_OF_ROOT(10);

    private int weight;

    OptionMatcherType(int weight) {
        this.weight = weight;
    }

    public int toInt() {
        return weight;
    }

    /**
     * Get the lower weight in case of a matcher of individual value has found a match.
     *
     * @return the weight of a path match at the beginning.
     */
    public static int getLowerMatch() {
        return PATH_BEGINNING.weight;
    }
}
