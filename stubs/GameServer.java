/*
 * Stand-in for the game's download server, which is not rebuilt here: serves the zip handed to it
 * at /game.zip on 127.0.0.1, with Content-Length, HEAD, and "Range: bytes=N-" answered by 206 and
 * the rest.
 */
package org.egret.java.FriedGoldenFlower;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class GameServer {
    public static HttpServer start(int port, byte[] zip) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/game.zip", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            byte[] body = Arrays.copyOfRange(zip, from, zip.length);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(range == null ? 200 : 206, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
