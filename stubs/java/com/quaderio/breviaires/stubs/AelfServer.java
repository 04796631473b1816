// Stand-in for the AELF web API (https://api.aelf.org/v1/<office>/<yyyy-MM-dd>/<zone>), served on 127.0.0.1.
package com.quaderio.breviaires.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET /v1/<office>/<yyyy-MM-dd>/<zone> with the bytes of <folder>/<office>/<date>/<zone>.json,
 * and 404 for anything else.
 */
public class AelfServer {

    private static final Pattern PATH = Pattern.compile("/v1/([a-z]+)/(\\d{4}-\\d{2}-\\d{2})/([a-z]+)");

    private final File folder;
    private final HttpServer server;

    private AelfServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving folder; port 0 takes any free port. */
    public static AelfServer start(File folder, int port) throws IOException {
        return new AelfServer(folder, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/v1/", the value for the "pref_api_url" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        File file = m.matches() ? new File(folder, m.group(1) + "/" + m.group(2) + "/" + m.group(3) + ".json") : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: folder (default stubs/aelf), port (default 0). Runs until the process is ended. */
    public static void main(String[] args) throws IOException {
        AelfServer server = start(new File(args.length > 0 ? args[0] : "stubs/aelf"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("AELF stand-in at " + server.baseUrl());
    }
}
