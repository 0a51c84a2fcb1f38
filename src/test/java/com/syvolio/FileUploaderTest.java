/*
 * Drives the FileUploader plugin through PluginHost against a local UploadServer writing into a
 * temporary folder, then compares the file the server stored with the random 100000 bytes that
 * were sent. Each test calls execute for uploadByUri either on the test thread, where every result
 * is already queued when it returns, or on a background thread while the test reads the plugin's
 * sent queue. next reduces each queued result to a short string, so tests compare whole sequences
 * of statuses, chunk numbers and byte counts. The @After method stops whichever server the test
 * started.
 */
package com.syvolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PluginHost host = new PluginHost();
	private Plugin uploader;
	private File received;
	private File source;
	/**
	 * 100000 bytes make three whole chunks of 32768 bytes (98304 in all) and a final chunk of 1696
	 * bytes, which the expected progress lists rely on.
	 */
	private final byte[] bytes = new byte[100000];
	private HttpServer server;

	@Before
	public void load() throws Exception {
		host.start();
		uploader = host.plugin("FileUploader");
		received = tmp.newFolder("received");
		source = tmp.newFile("clip.bin");
		// A fixed seed gives the same content on every run.
		new Random(7).nextBytes(bytes);
		Files.write(source.toPath(), bytes);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private int startServer(int port) throws Exception {
		// Port 0 lets the server take a free port, so the actual port is read back for the upload
		// URL.
		server = UploadServer.start(port, received.toPath());
		return server.getAddress().getPort();
	}

	/**
	 * Positions matter: index 2 is the file URI that one test replaces, index 7 is the id that
	 * cancel is given, and index 9 is the chunk number as text, 0 for a fresh upload.
	 */
	private JSONArray args(int port, String file, String chunkNo) {
		return new JSONArray().put("videos").put("http://127.0.0.1:" + port + "/upload").put("file://" + file)
				.put(new JSONObject()).put("file").put("clip.bin").put("video/mp4").put("t1").put("outbox").put(chunkNo);
	}

	/** The next result the upload sent, in short: its status word, with chunk and progress where given. */
	private String next(String callbackId) throws Exception {
		// poll returns null after 30 seconds without a result, so a stalled upload fails here at
		// getKey.
		Map.Entry<String, PluginResult> sent = uploader.sent.poll(30, TimeUnit.SECONDS);
		assertEquals(callbackId, sent.getKey());
		PluginResult result = sent.getValue();
		if (result.getStatus() != PluginResult.Status.OK) {
			return result.getStatus() + " " + result.getMessage();
		}
		JSONObject message = new JSONObject(result.getMessage());
		if (message.has("progress")) {
			return message.getString("status") + " " + message.getInt("chunk") + " " + message.getInt("progress");
		}
		// Both arguments are evaluated first, so an OK message without progress must carry
		// "result" even when it has "status".
		return message.optString("status", message.getString("result"));
	}

	private List<String> upload(int port, String chunkNo) throws Exception {
		// NO_RESULT together with sentSoFar, which never waits, means the whole upload has already
		// run and queued its results before execute returned.
		PluginResult returned = uploader.execute("uploadByUri", args(port, source.getPath(), chunkNo), "up");
		assertEquals(PluginResult.Status.NO_RESULT, returned.getStatus());
		return sentSoFar();
	}

	private Thread uploadInBackground(int port) {
		Thread upload = new Thread(() -> uploader.execute("uploadByUri", args(port, source.getPath(), "0"), "up"));
		upload.start();
		return upload;
	}

	private List<String> sentSoFar() throws Exception {
		List<String> sent = new ArrayList<>();
		while (!uploader.sent.isEmpty()) {
			sent.add(next("up"));
		}
		return sent;
	}

	private byte[] stored() throws Exception {
		return Files.readAllBytes(new File(received, "clip.bin").toPath());
	}

	@Test
	public void uploadsFileInCheckedChunks() throws Exception {
		int port = startServer(0);
		// Chunks 1 to 3 end at 32768, 65536 and 98304 bytes; the final chunk 99999 carries the
		// last 1696 bytes and brings the count to 100000.
		assertEquals(List.of("STARTING", "STARTING", "PROGRESS 1 32768", "PROGRESS 2 65536", "PROGRESS 3 98304",
				"COMPLETING", "COMPLETE 99999 100000"), upload(port, "0"));
		assertArrayEquals(bytes, stored());
	}

	@Test
	public void resumesTwoChunksBeforeTheReportedOneAndCountsOnlyThatTransfersSkip() throws Exception {
		int port = startServer(0);
		List<String> whole = upload(port, "0");
		// With chunk 3 given, nothing is reported for chunk 1: progress starts at chunk 2 with
		// 65536, and the server rewrites those bytes at the same offsets, so the stored file stays
		// equal.
		assertEquals(List.of("STARTING", "STARTING", "PROGRESS 2 65536", "PROGRESS 3 98304", "COMPLETING",
				"COMPLETE 99999 100000"), upload(port, "3"));
		assertArrayEquals(bytes, stored());

		// chunk 99999 skips nothing: the whole file is sent again, its progress not starting at the last resume's skip
		assertEquals(whole, upload(port, "99999"));
		assertArrayEquals(bytes, stored());
	}

	/** A document provider, as far as the upload asks it: the size of the clip, which it serves as a stream. */
	public static class Documents extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every query with one row of size 100000, whatever URI or columns are asked for.
		 */
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor size = new MatrixCursor(new String[] {OpenableColumns.SIZE});
			size.addRow(new Object[] {100000});
			return size;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void sendsWholeChunksOfAContentStreamThatComesInPieces() throws Exception {
		Robolectric.setupContentProvider(Documents.class, "com.syvolio.documents");
		Uri clip = Uri.parse("content://com.syvolio.documents/clip.bin");
		// available() and each read give only the piece at hand, the first 1000 bytes to begin with
		shadowOf(host.activity.getContentResolver()).registerInputStream(clip, new SequenceInputStream(
				new ByteArrayInputStream(bytes, 0, 1000), new ByteArrayInputStream(bytes, 1000, bytes.length - 1000)));
		uploader.execute("uploadByUri", args(startServer(0), null, "0").put(2, clip.toString()), "up");
		List<String> sent = sentSoFar();
		assertEquals("COMPLETE 99999 100000", sent.get(sent.size() - 1));
		assertArrayEquals(bytes, stored());
	}

	@Test
	public void cancelStopsTheRunningUploadBetweenChunks() throws Exception {
		int port = startServer(0);
		Thread upload = uploadInBackground(port);
		// Waiting for the first STARTING makes the cancel arrive while the upload is running.
		assertEquals("STARTING", next("up"));
		// The cancel answer is only returned: a result sent under "stop" would fail the callbackId
		// check in next below.
		uploader.execute("cancel", new JSONArray().put("t1"), "stop");
		upload.join();
		String last;
		// After join every result is queued; none may be COMPLETE and the last must be CANCELLED.
		do {
			last = next("up");
			assertFalse(last.startsWith("COMPLETE"));
		} while (!uploader.sent.isEmpty());
		assertEquals("CANCELLED", last);
	}

	@Test
	public void retriesUntilTheServerAnswers() throws Exception {
		int port;
		// Binding and closing a socket finds a port that nothing listens on until the server is
		// started there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread upload = uploadInBackground(port);
		String sent;
		// Only STARTING may come before the first RETRYING.
		while (!(sent = next("up")).equals("RETRYING")) {
			assertEquals("STARTING", sent);
		}
		// The background upload keeps retrying and finishes once this server answers on the same
		// port.
		startServer(port);
		upload.join();
		List<String> rest = sentSoFar();
		assertEquals("COMPLETE 99999 100000", rest.get(rest.size() - 1));
		assertArrayEquals(bytes, stored());
	}

	@Test
	public void refusesMissingFileAndUnknownAction() throws Exception {
		String missing = new File(tmp.getRoot(), "none.bin").getPath();
		uploader.execute("uploadByUri", args(startServer(0), missing, "0"), "up");
		assertEquals("STARTING", next("up"));
		// poll does not wait here: the error was already queued when execute returned.
		Map.Entry<String, PluginResult> error = uploader.sent.poll();
		assertEquals(PluginResult.Status.ERROR, error.getValue().getStatus());
		// The message begins with the missing path, and the callback is not kept, which ends the
		// call.
		assertTrue(error.getValue().getMessage().startsWith(missing));
		assertFalse(error.getValue().getKeepCallback());

		// An action the plugin doesn't know is refused through the return value.
		assertEquals(PluginResult.Status.INVALID_ACTION,
				uploader.execute("stop", new JSONArray().put("t1"), "cb").getStatus());
	}
}
