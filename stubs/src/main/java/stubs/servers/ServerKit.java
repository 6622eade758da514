// Shared plumbing of the stand-in servers in this package (MarketServer, UpdateServer); stands in for nothing itself.
package stubs.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

final class ServerKit {

    /** Answers one request; an exception becomes a 500 with its message. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private ServerKit() {
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) with daemon threads and returns its base URL. */
    static String start(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", wrap(handler));
        // The dispatcher thread takes its daemon state from the thread that starts the server:
        // started from a daemon thread, the server never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static HttpHandler wrap(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception ex) {
                try {
                    text(exchange, 500, String.valueOf(ex));
                } catch (IOException | RuntimeException ignored) {
                    // the answer had already begun
                }
            } finally {
                exchange.close();
            }
        };
    }

    /** The data file, read anew for every request so a run may change it between steps. */
    static JsonObject read(Path data) throws IOException {
        return JsonParser.parseString(Files.readString(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
