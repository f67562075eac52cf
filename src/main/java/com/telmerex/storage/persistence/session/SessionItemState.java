/*
 * Names the integer state codes that PreviewSessionItem stores as an int, and maps a stored code
 * back to its constant by scanning all values in declaration order.
 */
package com.telmerex.storage.persistence.session;

/**
 * An enumeration that represents a range used for the attribute showing state.
 * 
 */
public enum SessionItemState {

    NONE( 0 ),
    LOADED( 2 ),
    MODIFIED( 3 ),
    REMOVED( 4 );
    
    private final int intValue;
    
    SessionItemState (int intValue) {
       this.intValue = intValue;
     }

    /**
     * Any code without a match, such as 1 or -5, yields NONE instead of null or an exception.
     */
    public static SessionItemState valueOf(int code){
        for (SessionItemState state : SessionItemState.values()) {
            if (state.getIntValue() == code) {
                return state;
            }
        }
        return SessionItemState.NONE;
    }

    public int getIntValue() {
        return intValue;
    }
    
}
