/*
 * Stand-in for the game's level server, which can't be had here. It serves the level pack kept
 * beside it (stubs/pack.txt) at GET /pack, and keeps the results that helper.ScoreSubmitter posts
 * to /scores, printing each; GET /scores lists them. Run from the project's root:
 *
 *     java stubs/LevelServer.java [port]      (port 8765 by default, where helper.Constants points)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class LevelServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path pack = Path.of("stubs", "pack.txt");
        List<String> results = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/pack", exchange -> answer(exchange, 200, Files.readString(pack)));
        server.createContext("/scores", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String result = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (results) {
                    results.add(result);
                }
                System.out.println("result received: " + result);
                answer(exchange, 200, "ok\n");
            } else {
                synchronized (results) {
                    answer(exchange, 200, String.join("\n", results) + "\n");
                }
            }
        });
        server.start();
        System.out.println("level server listening on port " + port);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
