/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a package's transaction header, its transaction.xml.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.transport.TransactionControlType;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The transaction a package belongs to and its control type:
 * {@code <Transaction Id="tcm:0-1234-66560" Control="PREPARE"/>}.
 */
@XmlRootElement(name = "Transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionHeader {

    @XmlAttribute(name = "Id")
    private TCMURI transactionId;

    @XmlAttribute(name = "Control")
    private TransactionControlType controlType;

    public TransactionHeader() {
    }

    public TransactionHeader(TCMURI transactionId, TransactionControlType controlType) {
        this.transactionId = transactionId;
        this.controlType = controlType;
    }

    public TCMURI getTransactionId() {
        return transactionId;
    }

    public TransactionControlType getControlType() {
        return controlType;
    }

    /**
     * Writes the header as the named file in the folder, creating the folder when needed.
     */
    public void toFile(File folder, String fileName) throws IOException {
        folder.mkdirs();
        try {
            JAXBUtil.marshalToFile(this, new File(folder, fileName));
        } catch (JAXBException e) {
            throw new IOException("Unable to write the transaction header into " + folder, e);
        }
    }
}
