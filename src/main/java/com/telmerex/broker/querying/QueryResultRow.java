package com.telmerex.broker.querying;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a broker query's result: the publication id, item id and item type of an item, or the item's
 * metadata.
 */
public class QueryResultRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> resultItems;

    public QueryResultRow(List<Object> resultItems) {
        this.resultItems = new ArrayList<>(resultItems);
    }

    @Override
    public String toString() {
        return "QueryResultRow" + resultItems;
    }
}
