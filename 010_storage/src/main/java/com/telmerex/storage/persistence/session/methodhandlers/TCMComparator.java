package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.util.TCMURI;

import java.util.Comparator;

/**
 * Comparator used for handling the ordering behavior of queries on TCMURIS returned by the session executed query,
 * comparing by item id in the given order (1 ascending, -1 descending)
 *
 */
class TCMComparator implements Comparator<TCMURI>{
	
	/**
	 * 1 sorts ascending and -1 descending: item ids 3 and 5 under -1 put 5 first. With 0, all URIs
	 * compare equal.
	 */
	private int order = 0;
	
	public TCMComparator(int order){
		this.order = order;
	}

	@Override
	public int compare(TCMURI uri1, TCMURI uri2) {
	
		// Only item ids are compared, so URIs that differ elsewhere compare as equal.
		if(uri1.getItemId() > uri2.getItemId()) return order; 
		
		if(uri1.getItemId() == uri2.getItemId()) return 0;
		
		return -order;
	}
	

}
