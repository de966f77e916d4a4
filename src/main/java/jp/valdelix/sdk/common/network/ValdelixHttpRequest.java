/*
 * Names the two HTTP methods, GET and POST, as a nested enum.
 */
package jp.valdelix.sdk.common.network;

public class ValdelixHttpRequest {

	public enum HttpMethod {
		GET,
		POST
	};
}
