// Stand-in for the remote services the mod calls (price API, Mojang name lookup, custom-name
// profile files, Hypixel's election resource): it serves the JSON files of a folder, no canned answers.
package com.velreza.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 that answers a GET with the file at the request path inside its
 * folder (the query string is ignored), as {@code application/json}; a missing file, a folder or a
 * path leaving the folder gives 404, any other method 405. A run or a test writes the documents it
 * needs into the folder, e.g. {@code api/items/bazaar/tags} for {@code <base>/api/items/bazaar/tags}.
 */
public final class FileServer {
    private final HttpServer server;
    private final Path root;

    private FileServer(HttpServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Serves the folder on the port (0 takes any free one) until {@link #stop()}. */
    public static FileServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        FileServer files = new FileServer(server, folder.toAbsolutePath().normalize());
        server.createContext("/", files::handle);
        server.start();
        return files;
    }

    /** The address to use as a base setting, without a trailing slash: {@code http://127.0.0.1:<port>}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** {@code <folder> [port]}: serves the folder and prints the bound address. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: FileServer <folder> [port]   (port 0 or none: any free port)");
            System.exit(2);
        }
        FileServer files = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + files.root + " at " + files.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path file = resolve(exchange.getRequestURI().getPath());
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The file for a decoded request path, or null when the path would leave the folder. */
    private Path resolve(String requestPath) {
        String relative = requestPath == null ? "" : requestPath.replaceFirst("^/+", "");
        try {
            Path file = root.resolve(relative).normalize();
            return file.startsWith(root) ? file : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }
}
