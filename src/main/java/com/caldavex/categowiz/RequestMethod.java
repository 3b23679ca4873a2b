/*
 * HTTP verbs that RestClient.Execute switches on to build requests.
 */
package com.caldavex.categowiz;

public enum RequestMethod
{
	GET,
	POST
}
