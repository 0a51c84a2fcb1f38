/*
 * Loads the VideoPlayer plugin through PluginHost and checks the intent that playVideo starts for
 * each URL. A YouTube watch link becomes a vnd.youtube: URI carrying the v parameter, while file
 * URLs keep their URL and get a video type matching their ending. Bad calls return an error status
 * and start nothing.
 */
package com.syvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private final PluginHost host = new PluginHost();
	private Plugin player;

	@Before
	public void load() throws Exception {
		host.start();
		player = host.plugin("VideoPlayer");
	}

	/**
	 * Returns the next intent the activity was asked to start, or null if playVideo started none.
	 */
	private Intent play(String url) {
		assertEquals(PluginResult.Status.OK, player.execute("playVideo", new JSONArray().put(url), "cb").getStatus());
		return shadowOf(host.activity).getNextStartedActivity();
	}

	@Test
	public void playsYouTubeVideoInItsApp() {
		Intent intent = play("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("vnd.youtube:dQw4w9WgXcQ", intent.getDataString());
	}

	@Test
	public void typesFileUrlsAndRefusesBadCalls() {
		// The uppercase .MOV ending is typed video/mp4.
		Intent mov = play("http://127.0.0.1:8080/clip.MOV");
		assertEquals("http://127.0.0.1:8080/clip.MOV", mov.getDataString());
		assertEquals("video/mp4", mov.getType());
		assertEquals("video/3gpp", play("http://127.0.0.1:8080/clip.3gp").getType());

		assertEquals(PluginResult.Status.INVALID_ACTION,
				player.execute("stop", new JSONArray().put("x"), "cb").getStatus());
		// An empty argument array gives JSON_EXCEPTION rather than a thrown error.
		assertEquals(PluginResult.Status.JSON_EXCEPTION, player.execute("playVideo", new JSONArray(), "cb").getStatus());
		// The two plays already consumed their intents, so null shows that neither bad call
		// started one.
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}
}
