package com.telmerex.broker.pages;

/** 
 * Implementation of PageHome for Oracle 9.
 *
 *@deprecated
 */
@Deprecated
public class Oracle9PageHome extends SQLPageHome implements PageHome {

}
