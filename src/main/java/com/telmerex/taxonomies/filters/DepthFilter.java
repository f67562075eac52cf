package com.telmerex.taxonomies.filters;

/**
 * Keeps the context keyword and the keywords up to a number of levels below it ({@link #FILTER_DOWN}) or above it
 * ({@link #FILTER_UP}).
 */
public class DepthFilter implements TaxonomyFilter {

    public static final int FILTER_UP = 0;

    public static final int FILTER_DOWN = 1;

    private final int depth;

    private final int direction;

    public DepthFilter(int depth, int direction) {
        this.depth = depth;
        this.direction = direction;
    }

    @Override
    public String getFilterExpression() {
        return direction == FILTER_DOWN
                ? "tf1.left >= tf.left and tf1.right <= tf.right and tf1.depth <= tf.depth + " + depth
                : "tf1.left <= tf.left and tf1.right >= tf.right and tf1.depth >= tf.depth - " + depth;
    }
}
