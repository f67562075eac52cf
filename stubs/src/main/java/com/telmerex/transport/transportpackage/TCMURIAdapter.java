/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): writes TCM URIs in the package XML as strings.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a {@link TCMURI} to and from its string form, such as {@code tcm:1-23-64}.
 */
public class TCMURIAdapter extends XmlAdapter<String, TCMURI> {

    @Override
    public TCMURI unmarshal(String value) throws Exception {
        return value == null || value.isEmpty() ? null : new TCMURI(value.trim());
    }

    @Override
    public String marshal(TCMURI uri) {
        return uri == null ? null : uri.toString();
    }
}
