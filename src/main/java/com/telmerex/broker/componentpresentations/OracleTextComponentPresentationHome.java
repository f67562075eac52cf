/*
 * Takes all behaviour from SQLTextComponentPresentationHome, including its text-only lookup.
 */
package com.telmerex.broker.componentpresentations;

@Deprecated
public class OracleTextComponentPresentationHome extends SQLTextComponentPresentationHome
{

}
