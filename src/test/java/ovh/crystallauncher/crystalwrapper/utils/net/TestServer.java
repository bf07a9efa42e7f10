/*
 * Runs a JDK HttpServer on a loopback port, with one handler for every path. The handler logs the
 * path, then answers in one of three ways: a /rN/ prefix gets a 302 to the next hop, a known path
 * gets its bytes, and anything else gets a 404. Tests fill files before requesting and read the
 * log through count.
 */
package ovh.crystallauncher.crystalwrapper.utils.net;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP server on 127.0.0.1 for the tests. It serves the bytes put in files, logs every path
 * asked for, and answers /rN/path with a redirect that takes N hops to reach /path.
 */
public class TestServer {

    /**
     * These are concurrent collections because the handler runs on server threads while tests
     * write and read them.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        this(0);
    }

    public TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            // Only a single digit is matched; /r2/doc.json redirects to /r1/doc.json, which in
            // turn redirects to /doc.json.
            Matcher hop = Pattern.compile("/r(\\d)(/.*)").matcher(path);
            if (hop.matches()) {
                int left = Integer.parseInt(hop.group(1)) - 1;
                ex.getResponseHeaders().add("Location", left == 0 ? hop.group(2) : "/r" + left + hop.group(2));
                byte[] moved = "moved".getBytes();
                ex.sendResponseHeaders(302, moved.length);
                ex.getResponseBody().write(moved);
            } else if (files.containsKey(path)) {
                ex.getResponseHeaders().add("Content-Type", path.endsWith(".json") ? "application/json" : "application/java-archive");
                ex.sendResponseHeaders(200, files.get(path).length);
                ex.getResponseBody().write(files.get(path));
            } else {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response and frees the connection.
            ex.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Callers use port to build URLs with their own host names.
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Only exact path matches are counted, so each redirect hop is logged apart from the path it
     * leads to.
     */
    public long count(String path) {
        return requests.stream().filter(path::equals).count();
    }

    public void stop() {
        server.stop(0);
    }
}
