/*
 * Lists the states a transaction can be in, each paired with a display label, and maps a label
 * back to its state.
 */
package com.telmerex.distribution;

public enum TransactionState
{
    WAITINGFORDEPLOYMENT("Waiting for deployment"),
    TRANSPORTING("Transporting"),
    READYFORTRANSPORT("Ready for transport"),
    NONE("None"),
    THROTTLED("Throttled"),
    SUCCESS("Success"),
    FAILED("Failed"),
    DEPLOYMENT_PREPARATION("Preparing deployment"),
    DEPLOYING("Deploying"),
    DEPLOYMENT_COMMITTING("Committing deployment"),
    DEPLOYMENT_PRE_COMMIT("Pre-committing deployment");
    
    private final String transactionStatus;

    private TransactionState(String transactionStatus)
    {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionStatus()
    {
        return this.transactionStatus;
    }

    /**
     * Matches labels exactly and case-sensitively: "Deploying" gives DEPLOYING but "deploying"
     * does not. Unknown text or null falls back to NONE.
     */
    public static TransactionState getTransactionStatus(String stateString)
    {
        for (TransactionState state : values())
        {
            if (state.getTransactionStatus().equals(stateString))
            {
                return state;
            }
        }
        return NONE;
    }
}
