package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the school's web service and web site, which can't be reached here: a plain JDK
 * HTTP server on 127.0.0.1 that answers what the app calls, from its data folder and what it was
 * sent. Start: java stubs/server/stubserver/WebService.java PORT stubs/server/data
 *
 * - services/service/config/?user=S: data/config/S.json, with {base} set to this server's address
 * - services/service/synchronize/?user=S: the school's start page, info overview and info pages (HTML)
 *   and documents (DOCUMENT)
 * - services/android/isregistered/DEVICE/S/, registerandroid/, unregisterandroid/: registrations
 * - any other GET: the file under the data folder (index.html for a folder), with Last-Modified
 */
public class WebService {

    private final HttpServer server;
    private final File data;
    private final String base;

    /** Registration ids by "device/school". */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();

    public WebService(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String getBase() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebService service = new WebService(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in web service at " + service.getBase());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String school = query.get("user");
        if (path.equals("/services/service/config/")) {
            File config = new File(data, "config/" + school + ".json");
            if (school == null || !school.matches("\\d+") || !config.isFile()) {
                send(exchange, 404, "text/plain", "unknown school".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String json = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/services/service/synchronize/")) {
            if (school == null || !school.matches("\\d+")) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            StringBuilder json = new StringBuilder("{\"dokumente\":[");
            String start = "mobile/app/start/" + school + "/";
            for (String url : new String[] {start, start + "infos/"}) {
                File page = new File(data, url + "index.html");
                if (page.isFile()) {
                    entry(json, (url.equals(start) ? "index" : "infos") + ".html", "HTML", page, url);
                }
            }
            File[] infos = new File(data, start + "infos").listFiles(File::isDirectory);
            for (File info : infos == null ? new File[0] : infos) {
                entry(json, "info_" + info.getName() + ".html", "HTML", new File(info, "index.html"),
                        start + "infos/" + info.getName() + "/");
            }
            File[] documents = new File(data, "profiles/" + school + "/dokumente").listFiles(File::isFile);
            for (File document : documents == null ? new File[0] : documents) {
                entry(json, document.getName(), "DOCUMENT", document, "profiles/" + school + "/dokumente/" + document.getName());
            }
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/services/android/isregistered/")) {
            String key = path.substring("/services/android/isregistered/".length()).replaceAll("/$", "");
            send(exchange, 200, "text/plain", String.valueOf(registrations.containsKey(key)).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/services/android/registerandroid/") || path.equals("/services/android/unregisterandroid/")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String key = form.get("deviceid") + "/" + form.get("schule");
            if (!"POST".equals(exchange.getRequestMethod()) || form.get("deviceid") == null || form.get("schule") == null) {
                send(exchange, 400, "text/plain", new byte[0]);
            } else if (path.contains("unregister")) {
                registrations.remove(key);
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (form.get("registrationid") == null) {
                send(exchange, 400, "text/plain", new byte[0]);
            } else {
                registrations.put(key, form.get("registrationid"));
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            File file = new File(data, path.endsWith("/") ? path + "index.html" : path);
            if (!file.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator) || !file.isFile()) {
                send(exchange, 404, "text/html", "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
            String type = Files.probeContentType(file.toPath());
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        }
    }

    private void entry(StringBuilder json, String name, String typ, File file, String url) {
        if (json.charAt(json.length() - 1) == '}') {
            json.append(',');
        }
        json.append("{\"name\":\"").append(name).append("\",\"typ\":\"").append(typ)
                .append("\",\"url\":\"").append(base).append(url)
                .append("\",\"lastModified\":").append(file.lastModified()).append('}');
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
