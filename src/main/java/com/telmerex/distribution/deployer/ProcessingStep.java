package com.telmerex.distribution.deployer;

import com.telmerex.distribution.WorkStepItem;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The deployer step that runs the modules over the package.
 */
@XmlRootElement
public class ProcessingStep extends WorkStepItem {

    public ProcessingStep() {
        super("Process");
    }
}
