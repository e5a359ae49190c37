// Stand-in for the HTTP administration interface of the Rendezvous daemons (rvd, rvrd, rvsd, rvsrd,
// rva and rvcache, one class of pages each), which can't be had: a small loopback HTTP server that keeps the
// daemon's state in memory and shows it in the pages the configuration API's pages files parse.
// Not TIBCO code. Markup: every value, table row and error is one row <tr class="KIND"><td>v</td>...</tr>.
package rvadmin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DaemonAdminServer {

    /** One admin page: reads the request's fields, changes the state, writes its rows. */
    public interface Page {
        void render(Map<String, List<String>> fields, StringBuilder rows);
    }

    private final HttpServer server;
    private final String kind;
    private final Map<String, Page> pages = new HashMap<String, Page>();
    private String startPage;
    /** Administrator {username, password}, or null: Basic auth is asked for once it is set. */
    public String[] admin;
    public final long startTime = System.currentTimeMillis();

    /** Serves the pages of that component kind; options: -admin user:password, then the kind's own. */
    public DaemonAdminServer(int port, String kind, String[] options) throws IOException {
        this.kind = kind;
        List<String> rest = new ArrayList<String>();
        for (int i = 0; i < options.length; i++) {
            if ("-admin".equals(options[i]) && i + 1 < options.length) {
                admin = options[++i].split(":", 2);
            } else {
                rest.add(options[i]);
            }
        }
        String[] kindOptions = rest.toArray(new String[0]);
        if ("rvd".equals(kind)) {
            new RvdPages(this, kindOptions);
        } else if ("rvrd".equals(kind)) {
            new RvrdPages(this, kindOptions);
        } else if ("rvsd".equals(kind)) {
            new RvsdPages(this, kindOptions);
        } else if ("rvsrd".equals(kind)) {
            new RvsrdPages(this, kindOptions);
        } else if ("rva".equals(kind)) {
            new RvaPages(this, kindOptions);
        } else if ("rvcache".equals(kind)) {
            new RvcachePages(this, kindOptions);
        } else {
            throw new IllegalArgumentException("unknown component kind " + kind);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange));
    }

    /** Registers a page at a path; the start page is where "/" redirects to. */
    public void addPage(String path, Page page) {
        pages.put(path, page);
    }

    public void setStartPage(String path) {
        startPage = path;
    }

    public String getKind() {
        return kind;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Writes one row of the markup: <tr class="KIND"><td>cell</td>...</tr>. */
    public static void row(StringBuilder rows, String kind, Object... cells) {
        rows.append("<tr class=\"").append(kind).append("\">");
        for (Object cell : cells) {
            rows.append("<td>").append(escape(String.valueOf(cell))).append("</td>");
        }
        rows.append("</tr>\n");
    }

    /** An error is a row too: <tr class="error"><td>title</td><td>text</td></tr>. */
    public static void error(StringBuilder rows, String title, String text) {
        row(rows, "error", title, text);
    }

    /** The first value of a field, or null. */
    public static String field(Map<String, List<String>> fields, String name) {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Only '<' is written as &lt; (a cell ends at the next '<'); the client reads the rest as it is (A.> stays A.>). */
    static String escape(String s) {
        return s.replace("<", "&lt;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (admin != null && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + kind + "\"");
                reply(exchange, 401, "<html><body>Unauthorized</body></html>");
                return;
            }
            if ("/".equals(path)) {
                reply(exchange, 200, "<html><head><meta http-equiv=\"refresh\" content=\"0; url="
                        + startPage + "\"></head><body></body></html>");
                return;
            }
            Page page = pages.get(path);
            if (page == null) {
                reply(exchange, 404, "<html><body>Not found</body></html>");
                return;
            }
            Map<String, List<String>> fields = new HashMap<String, List<String>>();
            parse(exchange.getRequestURI().getRawQuery(), fields);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
            StringBuilder rows = new StringBuilder();
            try {
                page.render(fields, rows);
            } catch (RuntimeException e) {
                error(rows, "Error", String.valueOf(e.getMessage()));
            }
            reply(exchange, 200, "<html><head><title>" + kind + " " + path + "</title></head><body><table>\n"
                    + rows + "</table></body></html>\n");
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String header) {
        String expected = admin[0] + ":" + (admin.length > 1 ? admin[1] : "");
        return header != null && header.startsWith("Basic ")
                && expected.equals(new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
    }

    private static void parse(String query, Map<String, List<String>> fields) {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** java rvadmin.DaemonAdminServer PORT KIND [-admin user:password] [kind options] */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: DaemonAdminServer PORT KIND [-admin user:password] [options of the kind]");
            System.exit(1);
        }
        String[] options = new String[args.length - 2];
        System.arraycopy(args, 2, options, 0, options.length);
        DaemonAdminServer daemon = new DaemonAdminServer(Integer.parseInt(args[0]), args[1], options);
        daemon.start();
        System.out.println(args[1] + " admin stand-in listening on http://127.0.0.1:" + daemon.getPort());
    }
}
