// Stand-in for the house-ads list server, an ad service that is not rebuilt here. It serves the
// files of one folder by the last segment of the request path, on 127.0.0.1 and a port that it
// picks, and prints "port N". The app reaches it through the JVM's http.proxyHost/http.proxyPort.
// Run: java stubs/houseads/HouseAdsServer.java [folder, default stubs/houseads]

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HouseAdsServer {
	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/houseads");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
			boolean found = Files.isRegularFile(file);
			System.out.println((found ? "served " : "not found ") + file.getFileName());
			if (found) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("port " + server.getAddress().getPort());
	}
}
