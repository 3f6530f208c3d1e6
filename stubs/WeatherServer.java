/*
 * Stands in for the weather service: java stubs/WeatherServer.java PORT FILE. GET /api/weather?place=town
 * gets FILE's JSON, read anew, with "retrieved" set to now; other paths 404, an unreadable FILE 503.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class WeatherServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", x -> {
            int code = 404; String body = "";
            if (x.getRequestURI().toString().equals("/api/weather?place=town")) {
                try { body = Files.readString(Path.of(args[1])).replaceFirst("\"retrieved\":\\d+", "\"retrieved\":" + System.currentTimeMillis()); code = 200; }
                catch (Exception e) { code = 503; }
            }
            x.sendResponseHeaders(code, 0); x.getResponseBody().write(body.getBytes("UTF-8")); x.close();
        });
        server.start();
    }
}
