// Stands in for the app's own upload backend, which can't be had. It takes FileUploader's chunks,
// one multipart/form-data POST each, writes the file part's bytes into <folder>/<filename> (chunk n
// at (n-1) times the chunk's length, the final chunk 99999 right after the last whole chunk), and
// answers "OK <chunk> <MD5 hex of the part's bytes>", which FileUploader checks.
// Start: java stubs/uploadserver/UploadServer.java <port> <folder>
package uploadserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

	private static final int FINAL_CHUNK = 99999;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("UploadServer on http://127.0.0.1:" + server.getAddress().getPort() + "/ storing in " + args[1]);
	}

	/** Listens on 127.0.0.1 at the port (0 takes a free one) and stores what it receives in the folder. */
	public static HttpServer start(int port, Path folder) throws IOException {
		Files.createDirectories(folder);
		// Per file name: where the last whole chunk received ends, which is where the final chunk goes.
		Map<String, Long> wholeChunksEnd = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
			byte[] request = exchange.getRequestBody().readAllBytes();
			byte[] body = new byte[request.length + 2];
			body[0] = '\r';
			body[1] = '\n';
			System.arraycopy(request, 0, body, 2, request.length);

			int chunk = 0;
			String fileName = null;
			byte[] data = null;
			for (int at = indexOf(body, delimiter, 0), next; at >= 0; at = next) {
				int headersStart = at + delimiter.length + 2;
				next = indexOf(body, delimiter, headersStart);
				if (next < 0) {
					break; // the closing delimiter, "--" follows it
				}
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
				String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
				String partFileName = attribute(headers, "filename");
				if (partFileName != null) {
					fileName = partFileName;
					data = content;
				} else if ("chunk".equals(attribute(headers, "name"))) {
					chunk = Integer.parseInt(new String(content, StandardCharsets.ISO_8859_1).trim());
				}
			}

			long offset = chunk == FINAL_CHUNK ? wholeChunksEnd.getOrDefault(fileName, 0L) : (long) (chunk - 1) * data.length;
			try (RandomAccessFile file = new RandomAccessFile(folder.resolve(fileName).toFile(), "rw")) {
				file.seek(offset);
				file.write(data);
				if (chunk == FINAL_CHUNK) {
					file.setLength(offset + data.length);
					wholeChunksEnd.remove(fileName);
				} else {
					wholeChunksEnd.put(fileName, offset + data.length);
				}
			}

			byte[] answer = ("OK " + chunk + " " + md5(data)).getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	/** The value of name="..." in a part's headers. */
	private static String attribute(String headers, String name) {
		Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static int indexOf(byte[] bytes, byte[] part, int from) {
		for (int i = from; i <= bytes.length - part.length; i++) {
			if (Arrays.equals(bytes, i, i + part.length, part, 0, part.length)) {
				return i;
			}
		}
		return -1;
	}

	private static String md5(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
