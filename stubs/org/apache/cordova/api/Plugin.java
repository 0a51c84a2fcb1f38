// Stands in for Cordova 2.x's plugin API (org.apache.cordova.api), which no registry serves:
// only what the plugins call. The real host passes each result to the page's callback; this one
// keeps it, with its callbackId, for the host's part (the example) and the tests to read.
package org.apache.cordova.api;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

public abstract class Plugin {

	/** Set by the host when it loads the plugin. */
	public CordovaInterface ctx;

	/** Each result sent by success or error, with its callbackId, in the order sent from any thread. */
	public final BlockingQueue<Map.Entry<String, PluginResult>> sent = new LinkedBlockingQueue<>();

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void success(PluginResult result, String callbackId) {
		sent.add(new AbstractMap.SimpleImmutableEntry<>(callbackId, result));
	}

	public void error(PluginResult result, String callbackId) {
		sent.add(new AbstractMap.SimpleImmutableEntry<>(callbackId, result));
	}
}
