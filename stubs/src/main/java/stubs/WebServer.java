// Stands in for the version-check and FAQ web server (RequestTask modes 5 and 6).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * The app keeps its own URLs; a run points http.proxyHost/http.proxyPort here, so requests
 * arrive with absolute URIs and are routed on their path only.
 */
public class WebServer implements HttpHandler {
    private final int port;
    private final String latest;
    private final File faqFile;
    private HttpServer server;

    public WebServer(int port, String latestVersion, File faqFile) {
        this.port = port;
        this.latest = latestVersion;
        this.faqFile = faqFile;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        int code = 200;
        byte[] body;
        if ("/di/getversion.php".equals(path)) {
            String v = version(param(query, "v"));
            if (v.length() == 0) {
                code = 400;
                body = "No version given".getBytes("UTF-8");
            } else {
                body = answer(v).getBytes("UTF-8");
            }
        } else if ("/di/faq.php".equals(path) && faqFile.isFile()) {
            body = Files.readAllBytes(faqFile.toPath());
        } else {
            code = 404;
            body = "Not found".getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The line the client shows, computed from its version and the latest one. */
    String answer(String client) {
        int c = compare(latest, client);
        if (c > 0) {
            return "Version " + latest + " is available (you have " + client + ")";
        }
        if (c < 0) {
            return client + " is newer than the latest release " + latest;
        }
        return client + " is the latest version";
    }

    /** Compares dot-separated numbers part by part; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && x[i].length() > 0 ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && y[i].length() > 0 ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** The run of digits and dots after the leading 'v': "v1.23 abc" gives "1.23". */
    static String version(String v) {
        int i = v.startsWith("v") ? 1 : 0, j = i;
        while (j < v.length() && (Character.isDigit(v.charAt(j)) || v.charAt(j) == '.')) {
            j++;
        }
        return v.substring(i, j);
    }

    static String param(String query, String name) throws IOException {
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0 && kv.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    /** Arguments: [port [latestVersion [faqFile]]], defaults 8080, 0.95, stubs/faq.txt. */
    public static void main(String[] a) throws IOException {
        WebServer s = new WebServer(a.length > 0 ? Integer.parseInt(a[0]) : 8080,
                a.length > 1 ? a[1] : "0.95", new File(a.length > 2 ? a[2] : "stubs/faq.txt"));
        s.start();
        System.out.println("listening " + s.getPort());
    }
}
