/*
 * Analytics action values for shown exceptions, sent reports, missing files and the
 * network-problem categories listed below.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum IssueAction {
	
	SHOW_EXCEPTION,
	SEND_REPORT,
	NETWORK_FLIGHTMODE,
	NETWORK_NONETWORK,
	NETWORK_NOINTERNET,
	NETWORK_DROPBOX,
	NETWORK_PICASA,
	NETWORK_CMP,
	NETWORK_AMAZON,
	NETWORK_NOISSUE,
	NETWORK_UNKNOWNSERVICE,
	FILENOTFOUND,
	NETWORK_SSL4,
	NETWORK_SSL5PLUS
	
}
