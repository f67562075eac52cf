package com.telmerex.distribution.deployer;

import com.telmerex.distribution.WorkStepItem;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The deployer step that prepares the commit.
 */
@XmlRootElement
public class PreFinalizeStep extends WorkStepItem {

    public PreFinalizeStep() {
        super("PreFinalize");
    }
}
