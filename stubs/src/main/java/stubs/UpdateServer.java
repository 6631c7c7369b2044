/*
 * Stand-in for the game's update server, for tests and for trying by hand; it serves one folder on
 * 127.0.0.1. GET /name sends the folder's file (with Range: 206 and Accept-Ranges), so the update
 * JSON is just a file there. POST /name (the body is the AES-encoded cookie that
 * NetWorkClient.DownLoadAPK2 sends) answers the XML that it reads: respond and the url of that file,
 * or error when the folder has none, with the headers that NetWorkClient.CheckNormalresponse wants.
 * Usage: java -cp target/classes stubs.UpdateServer <folder> [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UpdateServer {
	private final HttpServer server;
	private final File folder;

	public UpdateServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		File file = new File(folder, name);
		if ("POST".equals(ex.getRequestMethod())) {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().add("ft_svr_ret", "0");
			ex.getResponseHeaders().add("ft_svr_datetime", String.valueOf(System.currentTimeMillis()));
			String xml = file.isFile() ? "<root><respond>ok</respond><url>" + url(name) + "</url></root>"
					: "<root><error>filenotfound</error></root>";
			send(ex, 200, xml.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!file.isFile()) {
			send(ex, 404, new byte[0]);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, data);
			return;
		}
		int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		send(ex, 206, Arrays.copyOfRange(data, from, data.length));
	}

	public static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " at " + s.url(""));
	}
}
