/*
 * HTTP verbs a RestClient request can use; Execute switches on them.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.webservice;

public enum RequestMethod
	{
		GET,
		POST
	}
