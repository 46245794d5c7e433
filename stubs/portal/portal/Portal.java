// Stand-in for the app's web backend (the portal behind MyfareStartup.location_str), which is not to be had here:
// a small HTTP server on 127.0.0.1 over an in-memory store loaded from seed.json; each area of the app registers
// its paths in a class of its own. Run: Portal <port> (0 = any free port).
package portal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Portal {

    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    public static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Handler> paths = new HashMap<>();
    public volatile Store store = Store.load();

    private Portal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        CorePaths.register(this);
        MyinfoPaths.register(this);
        BookingPaths.register(this);
        CommPaths.register(this);
        DayplanPaths.register(this);
        MailPaths.register(this);
        RepairPaths.register(this);
        ContractorPaths.register(this);
        server.start();
    }

    public static Portal start(int port) throws IOException {
        return new Portal(port);
    }

    public static void main(String[] args) throws IOException {
        Portal p = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("portal stand-in at " + p.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Back to the seed, for a test that wants a fresh store. */
    public void reset() {
        store = Store.load();
    }

    public void on(String path, Handler h) {
        paths.put(path, h);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = new Request(ex, url());
            Handler h = paths.get(req.path + "?r=" + req.param("r"));
            if (h == null) h = paths.get(req.path);
            Store s = store;
            synchronized (s) {
                if (h != null) reply = h.handle(req);
                else if (s.files.containsKey(req.path)) reply = Reply.file(s.files.get(req.path));
                else reply = new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A request's parameters from its query, its urlencoded or multipart form, or its JSON body. */
    public static class Request {
        public final String method, path, base;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(HttpExchange ex, String base) throws IOException {
            this.base = base;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim());
            } else if (body.length > 0) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    Map<?, ?> json = GSON.fromJson(text, Map.class);
                    for (Map.Entry<?, ?> e : json.entrySet()) params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                } else {
                    parseForm(text);
                }
            }
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                params.put(decode(k), decode(v));
            }
        }

        /** A field that the app URL-encoded itself (multipart parts arrive as sent). */
        public String decoded(String name) {
            return decode(param(name)).trim();
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) continue;
                String head = part.substring(0, end);
                String value = part.substring(end + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                String name = attr(head, "name");
                if (name == null) continue;
                String file = attr(head, "filename");
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (file != null) files.put(name, bytes);
                else params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int start = i + key.length() + 3;
            return head.substring(start, head.indexOf('"', start));
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** Keys and values in pairs; a value may be a String, a List of rows or a Map. */
        public static Reply json(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return json(m);
        }

        public static Reply json(Map<String, ?> m) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply rows(String func, List<Map<String, String>> rows) {
            return json("func", func, "data", rows);
        }

        public static Reply html(String page) {
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(String s) {
            return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply file(byte[] bytes) {
            return new Reply(200, "application/octet-stream", bytes);
        }
    }
}
