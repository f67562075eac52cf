/*
 * Stand-in for the native (JNI/ASP) host interface (not part of this program): the contract through which a native
 * host calls the Java XSLT processor, com.telmerex.web.XSLTProcessor. Nothing in this program calls through it.
 */
package com.telmerex.jni.web;

public interface IXSLTProcessor {
}
