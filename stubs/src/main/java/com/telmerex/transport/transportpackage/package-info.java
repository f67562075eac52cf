/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the transport package model. Its XML files are read and written with JAXB; every
 * TCM URI is written as its string form.
 */
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(value = TCMURIAdapter.class, type = TCMURI.class))
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
