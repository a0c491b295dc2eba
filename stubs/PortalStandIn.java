/*
 * Stand-in for the ad and sign-in portal at www.portal.example: not the portal, only enough of it
 * for the game and its tests to run. A plain HTTP server on a loopback port, reached as the HTTP
 * proxy of the JVM that runs the MIDlet (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the
 * URLs in the code stay as written. It answers
 *   mobile.htm?y=...  (login, register): the ads of ads.txt, all fields joined by '*';
 *   mobile.htm?z=...  (an ad's Visit) and mobile.htm?g=... (invite a friend): a short reply line;
 *   any path ending in .png: that image from this folder.
 * It logs each request line on standard output and does not decode the query.
 *
 * Run from the project folder: java stubs/PortalStandIn.java [port]
 * Port 0, the default, takes a free one; the first line printed names the port.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class PortalStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path folder = Paths.get("stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Portal stand-in listening on port " + server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange, Path folder) throws IOException {
        // Through a proxy the request line carries the whole URL.
        URI uri = exchange.getRequestURI();
        System.out.println(exchange.getRequestMethod() + " " + uri);
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        byte[] body = null;
        if (path.endsWith(".png")) {
            Path image = folder.resolve(Paths.get(path).getFileName());
            if (Files.isRegularFile(image)) {
                body = Files.readAllBytes(image);
            }
        } else if (path.endsWith("/mobile.htm") && query.startsWith("y=")) {
            body = ("<html><body>" + adList(folder) + "\r\n</html>").getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/mobile.htm") && query.startsWith("z=")) {
            body = "<html>Thank you for visiting our sponsor</html>".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/mobile.htm") && query.startsWith("g=")) {
            body = "<html>Your friend has been invited</html>".getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The lines of ads.txt (ad id, image URL, title, sponsor URL, each joined by '*'), joined by '*'. */
    static String adList(Path folder) throws IOException {
        List<String> lines = Files.readAllLines(folder.resolve("ads.txt"), StandardCharsets.UTF_8);
        lines.removeIf(String::isEmpty);
        return String.join("*", lines);
    }
}
