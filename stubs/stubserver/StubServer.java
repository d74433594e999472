/*
 * Stand-in for the app's servers (content-server.example, www.content.example and
 * update-server.example, which can't be had here). It serves the files of the folder given as
 * its first argument on 127.0.0.1 port 80, and records each request, the usage pings of
 * /fen/jober.php among them, in the log file of its second argument. The tests point the three
 * host names at it through stubs/hosts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class StubServer {
	public static void main(String[] args) throws IOException {
		final File root = new File(args[0]).getCanonicalFile();
		System.setOut(new PrintStream(new FileOutputStream(args[1], true), true, "UTF-8"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			String range = ex.getRequestHeaders().getFirst("Range");
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI()
					+ (range == null ? "" : " Range: " + range));
			if (path.equals("/fen/jober.php")) {
				// The app never reads this answer, so it has no body.
				System.out.println("ping " + ex.getRequestURI().getQuery());
				ex.sendResponseHeaders(204, -1);
			} else {
				serve(ex, root, path, range);
			}
			ex.close();
		});
		server.start();
		System.out.println("serving " + root + " on 127.0.0.1:80");
	}

	private static void serve(HttpExchange ex, File root, String path, String range) throws IOException {
		File f = new File(root, path).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		int from = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
			from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
		if (range != null)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from == 0 ? -1 : data.length - from);
		OutputStream os = ex.getResponseBody();
		os.write(Arrays.copyOfRange(data, from, data.length));
		os.close();
	}
}
