import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's resource server, which can't be had: answers GET /jhxq/RC?NAME with
 * the bytes of the file NAME from a folder (with its Content-Length), and 404 for a file it
 * lacks. Listens on 127.0.0.1 only.
 *
 * Usage: java stubs/ResourceServer.java FOLDER PORT (port 0 picks a free one; the port in use
 * is printed).
 */
public class ResourceServer {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/jhxq/RC", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			File file = query == null ? null : new File(folder, new File(query).getName());
			if (file == null || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
	}
}
