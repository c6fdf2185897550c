/*
 * Stand-in for the mall's map-data server, which can't be had here. Run with
 * `java stubs/MapDataServer.java PORT DIR`: a GET with a query answers DIR/<value of its first
 * parameter>.json (the map data that configure's parameterName asks for), any other GET answers
 * that file from DIR (the SVGs, the logos); 404 when there is no such file. Prints each request
 * with its headers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class MapDataServer {

    public static void main(String[] args) throws IOException {
        final File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, dir));
        server.start();
        System.out.println("Serving " + dir + " on http://localhost:" + args[0] + "/");
    }

    private static void answer(HttpExchange exchange, File dir) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().entrySet());
        String query = exchange.getRequestURI().getRawQuery();
        String name = query == null ? exchange.getRequestURI().getPath()
                : URLDecoder.decode(query.replaceFirst("^[^=]*=", "").replaceFirst("&.*", ""), "UTF-8") + ".json";
        File file = new File(dir, name);
        boolean found = exchange.getRequestMethod().equals("GET") && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", !found ? "text/plain" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".svg") ? "image/svg+xml" : "image/png");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
