/*
 * Stand-in for the licence server, which can't be had here: an HTTP server on loopback that
 * refuses every request with 401, so no licence is ever delivered.
 * Run: java stubs/licence-server/LicenceServer.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 401");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in refusing every request on 127.0.0.1:" + port);
    }
}
