package com.telmerex.distribution.deployer;

import com.telmerex.distribution.WorkStepItem;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The deployer step that unpacks the transaction's package.
 */
@XmlRootElement
public class UnzipStep extends WorkStepItem {

    public UnzipStep() {
        super("Prepare");
    }
}
