/*
 * Orders TCMURIs by item id alone, with the sign of order setting direction. For order -1, ids 5
 * and 3 give -1, so 5 sorts first. Equal ids give 0.
 */
package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.util.TCMURI;

import java.util.Comparator;

/**
 * Comparator to arrange / reorder the query row's items by item id.
 * 
 */
class TCMComparator implements Comparator<TCMURI> {

    private int order = 0;

    public TCMComparator(int order) {
        this.order = order;
    }

    @Override
    public int compare(TCMURI uri1, TCMURI uri2) {
        if (uri1.getItemId() > uri2.getItemId()) {
            return order;
        } else if (uri1.getItemId() < uri2.getItemId()) {
            return -order;
        }
        return 0;
    }

}
