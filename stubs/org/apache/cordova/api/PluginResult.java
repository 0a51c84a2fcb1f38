// Stands in for Cordova 2.x's plugin API (org.apache.cordova.api), which no registry serves:
// only what the plugins call, and what a host needs to read a result back.
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT, OK, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	/**
	 * Cordova fills in the status's stock message here; this stub gives null.
	 */
	public PluginResult(Status status) {
		this(status, (String) null);
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, message.toString());
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	/** The message as the page's callback gets it: a text, a JSON object's text, or null. */
	public String getMessage() {
		return message;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}
}
