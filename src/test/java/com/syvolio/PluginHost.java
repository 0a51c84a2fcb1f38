package com.syvolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part of the Cordova 2.x app, and no more, for trying the plugins: an Activity serves as
 * their CordovaInterface, each service is loaded once from the app's plugin registration
 * (src/main/res/xml/config.xml), and each call runs on its own thread, the next one starting once the
 * previous has sent or returned its first result. Every result sent or returned and every intent
 * started is printed on a line of its own.
 *
 * Start: mvn -q test -Dtest=PluginHost -Dcalls=FILE, FILE holding one call a line:
 * Service action [JSON arguments]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

	Activity activity;
	private CordovaInterface cordova;
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final Map<String, Call> calls = new LinkedHashMap<>();

	@Before
	public void start() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		cordova = new CordovaInterface() {
			@Override
			public Activity getActivity() {
				return activity;
			}

			@Override
			public void startActivity(Intent intent) {
				activity.startActivity(intent);
			}
		};
	}

	@Test
	public void run() throws Exception {
		run(Files.readAllLines(Paths.get(System.getProperty("calls"))));
	}

	/** The service's one instance, loaded as the app's plugin registration names it. */
	Plugin plugin(String service) throws Exception {
		Plugin plugin = plugins.get(service);
		if (plugin == null) {
			// The path is relative to the working directory, which is the project root when Maven
			// runs the tests.
			NodeList registered = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("src/main/res/xml/config.xml")).getElementsByTagName("plugin");
			// The first entry with the service's name wins.
			for (int i = 0; i < registered.getLength() && plugin == null; i++) {
				Element entry = (Element) registered.item(i);
				if (entry.getAttribute("name").equals(service)) {
					// The class needs a public no-argument constructor.
					plugin = (Plugin) Class.forName(entry.getAttribute("value")).getDeclaredConstructor().newInstance();
				}
			}
			if (plugin == null) {
				throw new IllegalArgumentException("no plugin registered as " + service);
			}
			plugin.ctx = cordova;
			plugins.put(service, plugin);
		}
		return plugin;
	}

	/** Runs the calls, `Service action [JSON arguments]` a line, until all have ended. */
	void run(List<String> lines) throws Exception {
		for (String line : lines) {
			if (line.isBlank()) {
				continue;
			}
			// The limit of 3 keeps spaces inside the JSON arguments.
			String[] words = line.trim().split("\\s+", 3);
			Call call = new Call(plugin(words[0]), words[1], new JSONArray(words.length > 2 ? words[2] : "[]"),
					words[0] + (calls.size() + 1));
			calls.put(call.callbackId, call);
			call.start();
			// The next call waits until this one has sent a result or has returned.
			while (!call.answered) {
				drain();
			}
		}
		while (calls.values().stream().anyMatch(call -> !call.reported)) {
			drain();
		}
	}

	/** Prints what has come since the last time: results sent, intents started, then calls that ended. */
	private void drain() throws InterruptedException {
		// Ended calls are taken before their results are read. A call's results are all queued
		// before its thread ends, so its "returned" line always prints after them.
		List<Call> ended = new ArrayList<>();
		for (Call call : calls.values()) {
			if (!call.reported && !call.isAlive()) {
				ended.add(call);
			}
		}
		for (Plugin plugin : plugins.values()) {
			for (Map.Entry<String, PluginResult> sent; (sent = plugin.sent.poll()) != null;) {
				print(sent.getKey() + " sent", sent.getValue());
				calls.get(sent.getKey()).answered = true;
			}
		}
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			print("intent " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
		}
		for (Call call : ended) {
			print(call.callbackId + " returned", call.returned);
			// answered is set too, for a call that returned without ever sending.
			call.reported = call.answered = true;
		}
		// Avoids a busy loop while waiting.
		Thread.sleep(10);
	}

	private void print(String what, PluginResult result) {
		print(result == null ? what + " nothing" : what + " " + result.getStatus() + " "
				+ (result.getKeepCallback() ? "kept" : "ended") + " " + result.getMessage());
	}

	private void print(String line) {
		System.out.println(line);
	}

	private static class Call extends Thread {
		final Plugin plugin;
		final String action;
		final JSONArray args;
		final String callbackId;
		/**
		 * Both are written by the call's thread and read by the main thread. reported is used only
		 * on the main thread.
		 */
		volatile PluginResult returned;
		volatile boolean answered;
		boolean reported;

		Call(Plugin plugin, String action, JSONArray args, String callbackId) {
			this.plugin = plugin;
			this.action = action;
			this.args = args;
			this.callbackId = callbackId;
		}

		@Override
		public void run() {
			returned = plugin.execute(action, args, callbackId);
		}
	}
}
