package com.telmerex.deployer;

import com.telmerex.distribution.deployer.undo.UndoItemStatus;
import com.telmerex.distribution.deployer.undo.UndoReport;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class used to mark the items of an Undo report as "unsuccessful".
 *
 */
public class UndoExceptionUtil {
	
	private static final Logger LOG = LoggerFactory.getLogger(UndoExceptionUtil.class);
	
    private UndoExceptionUtil(){
        //Utility class, not meant to be instantiated
    }
	
    /**
     * Marks every item of the Undo report as not successful.
     * @param undoReport The report on which the unsuccessful has to be set.
     */
    public static void handleUndoReport(UndoReport undoReport){
    	LOG.debug("UndoReport before handling is {}",undoReport);
    	if (undoReport!=null){
    		Set<UndoItemStatus> listOfUndoItems = undoReport.getUndoItemStatus();
    		if (listOfUndoItems!=null){
    			for (UndoItemStatus undoItemStatus: listOfUndoItems){
    				undoItemStatus.setSuccessful(false);
    			}
    		}    		    		
    	} else {
    		LOG.warn("this method has been called with null parameter");
    	}
    }
}
