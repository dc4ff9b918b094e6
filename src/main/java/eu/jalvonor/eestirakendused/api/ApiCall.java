/*
 * Lists the server calls, each pairing an HTTP method name with a URL that is built once, when the
 * enum is set up, by putting Config.apiUrl in front of the constant's suffix.
 */
package eu.jalvonor.eestirakendused.api;

import eu.jalvonor.eestirakendused.Config;

public enum ApiCall {
	ALLAPPS("POST", ""),
	CATEGORY("POST", ""),
	APPLICATION("POST", ""),
	GCM("POST", ""),
	PROMOTED("POST", "");
	
	public String URL;
	public String requestType;

	ApiCall(String requestType, String URL) {
		this.URL = Config.apiUrl + URL;
		this.requestType = requestType;
	}
}
