/*
 * Stand-in for the asset host http://assets.example/, which can't be reached here. A small HTTP
 * file server on this machine: a GET gets the file under stubs/ at the request's path, any other
 * path gets 404. It also answers requests in proxy form ("GET http://assets.example/dist/..."),
 * so pointing the JVM's http.proxyHost/http.proxyPort at it lets the SDK's fixed URLs reach it.
 */
package assets;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AssetServer {
    HttpServer server;

    /** Starts serving stubs/ on a free loopback port and points the JVM's HTTP proxy setting at it. */
    public AssetServer() throws IOException {
        final File root = new File("stubs");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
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
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
