// Stand-in for the app's own backend (the "absensi_adv" REST server, which can't be had): a small
// HTTP server on this machine that does the work of each endpoint the app calls on its own data
// (Store, seeded from seed.json), following ../shared/API.md. Every JSON reply is HTTP 200 with
// charset=utf-8; uploaded files are kept and served back under filesupload/. What the real
// backend would e-mail is written to this server's log instead.
//
// Alone: mvn -q compile exec:java [-Dexec.args=PORT]   (the app's base URL is then
// http://127.0.0.1:PORT/absensi_adv/). Tests start it in-process with StubServer.start(0).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    public static final String ROOT = "/absensi_adv/";
    public final Store store;
    /** What the server wrote to its log, in order. */
    public final List<String> log = new ArrayList<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer http;

    /** One endpoint: returns a JSONObject or JSONArray (sent as JSON) or a Reply. */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    /** A reply other than JSON. */
    public static class Reply {
        final String contentType;
        final byte[] body;

        public Reply(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A request's parameters: query, form fields and multipart text parts, and its file parts. */
    public static class Request {
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();

        /** The parameter's value, or null when it was not sent. */
        public String param(String name) {
            return params.get(name);
        }
    }

    /** A file part of a multipart request. */
    public static class Upload {
        public final String fileName;
        public final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private StubServer(int port) throws IOException, JSONException {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(ROOT, this::serve);
        AuthApi.register(this);
        AccountApi.register(this);
        EmployeeApi.register(this);
        AttendanceApi.register(this);
        ShiftRadiusApi.register(this);
        PayrollNewsApi.register(this);
    }

    /** Starts a server with fresh seed data on the loopback port (0: any free one). */
    public static StubServer start(int port) throws IOException, JSONException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server: " + server.url() + "  (app setting: -Dabsen_hrd.url=" + server.url() + ")");
    }

    /** The app's base URL for this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + ROOT;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers the endpoint at a path below ROOT, e.g. "rest_login/imei". */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public void log(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println("[stub-server] " + line);
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", "no");
    }

    public static JSONObject fail(String detail) throws JSONException {
        return new JSONObject().put("error", "yes").put("error_detail", detail);
    }

    /** A new object with these fields of row; a field row lacks is null. */
    public static JSONObject pick(JSONObject row, String... fields) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String field : fields) {
            picked.put(field, row.has(field) ? row.get(field) : JSONObject.NULL);
        }
        return picked;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object result;
            synchronized (store) {
                if (path.startsWith("filesupload/")) {
                    result = file(path.substring("filesupload/".length()));
                } else {
                    Endpoint endpoint = endpoints.get(path);
                    result = endpoint == null ? null : endpoint.handle(parse(exchange));
                }
            }
            if (result == null) {
                status = 404;
                type = "text/plain; charset=utf-8";
                body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof Reply) {
                type = ((Reply) result).contentType;
                body = ((Reply) result).body;
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log(path + " failed: " + e);
            status = 500;
            type = "text/plain; charset=utf-8";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An uploaded or seeded file; the thumb/ folder serves the same file. */
    private Reply file(String path) throws IOException {
        path = path.replace("/thumb/", "/");
        byte[] data = store.files.get(path);
        if (data == null && !path.contains("..")) {
            data = Store.read("filesupload/" + path);
        }
        if (data == null) {
            return null;
        }
        return new Reply(path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".png") ? "image/png" : "image/jpeg", data);
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, request.params);
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void form(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Request request) {
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (name != null && fileName != null) {
                request.files.put(name, new Upload(fileName, data));
            } else if (name != null) {
                request.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }
}
