/*
 * Takes all behaviour from SQLASPComponentPresentationHome: the ASP type and no file extension.
 */
package com.telmerex.broker.componentpresentations;

@Deprecated
public class MsSqlASPComponentPresentationHome extends SQLASPComponentPresentationHome
{

}
