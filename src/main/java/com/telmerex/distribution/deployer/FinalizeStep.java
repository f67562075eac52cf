package com.telmerex.distribution.deployer;

import com.telmerex.distribution.WorkStepItem;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The deployer step that commits or rolls back the transaction.
 */
@XmlRootElement
public class FinalizeStep extends WorkStepItem {

    public FinalizeStep() {
        super("Finalize");
    }
}
