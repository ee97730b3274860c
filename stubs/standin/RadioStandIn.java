/*
 * Stand-in for the outside hosts that RadioInfo and NetworkUtils read, which can't be reached here:
 * RadioKing's API (www.radioking.com), the Radionomy now-playing API (radionomy.letoptop.fr), the
 * Radionomy logos (i3.radionomy.com), the demo host (www.radio-demo.example) and the cover images.
 * It is not those services: it answers from its own data file, stubs/stations.json, on
 * 127.0.0.1:80 and, over TLS with the certificate the build makes, on 127.0.0.1:443; stubs/hosts
 * points the names at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RadioStandIn {
    private static final Pattern PROFILE = Pattern.compile("/api/radio/slug/([^/]+)");
    private static final Pattern HISTORY = Pattern.compile("/api/radio/([^/]+)/track/history");
    private static final Pattern LOGO = Pattern.compile("/radios/600/([^/]+)\\.png");
    private static final Pattern COVER = Pattern.compile("/covers/([\\w.-]+)");
    private static final Pattern PARAMETER = Pattern.compile("(?:^|&)([^=&]+)=([^&]*)");

    /** What is served; start() reads it again from the file, and a test may change it. */
    public static JSONObject data;
    private static HttpServer[] servers;

    public static synchronized void start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stations.json")), StandardCharsets.UTF_8));
        if (servers != null) {
            return;
        }
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        servers = new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https};
        for (HttpServer server : servers) {
            server.createContext("/", RadioStandIn::answer);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (servers != null) {
            for (HttpServer server : servers) {
                server.stop(0);
            }
            servers = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String type = "application/json";
        byte[] body = null;
        String image = null;
        try {
            Matcher m;
            if ((m = PROFILE.matcher(path)).matches()) {
                JSONObject station = find("radioking", "slug", m.group(1));
                if (station != null) {
                    JSONObject profile = new JSONObject(station.toString());
                    profile.remove("slug");
                    profile.remove("tracks");
                    body = json(profile);
                }
            } else if ((m = HISTORY.matcher(path)).matches()) {
                JSONObject station = find("radioking", "idradio", m.group(1));
                if (station != null) {
                    // Tracks stand newest first in the data.
                    JSONArray tracks = station.getJSONArray("tracks");
                    String limit = parameter(query, "limit");
                    int count = limit == null ? tracks.length() : Math.min(Integer.parseInt(limit), tracks.length());
                    JSONArray latest = new JSONArray();
                    for (int i = 0; i < count; i++) {
                        latest.put(tracks.get(i));
                    }
                    body = json(new JSONObject().put("tracks", latest));
                }
            } else if (path.equals("/currentsong/get_api.php")) {
                JSONObject station = find("radionomy", "radiouid", parameter(query, "radiouid"));
                if (station != null) {
                    type = "text/xml; charset=utf-8";
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tracks>");
                    for (String field : new String[] {"radioname", "title", "artists", "cover"}) {
                        xml.append('<').append(field).append('>').append(escape(station.getString(field)))
                                .append("</").append(field).append('>');
                    }
                    body = xml.append("</tracks>\n").toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/tmp/radioking.php") || path.equals("/tmp/radionomy.php")) {
                type = "text/plain; charset=utf-8";
                String provider = path.substring(5, path.length() - 4);
                body = (data.getJSONObject("demo").getString(provider) + "\n").getBytes(StandardCharsets.UTF_8);
            } else if ((m = LOGO.matcher(path)).matches()) {
                JSONObject station = find("radionomy", "radiouid", m.group(1));
                image = station == null ? null : station.getString("logo");
            } else if ((m = COVER.matcher(path)).matches()) {
                image = m.group(1);
            }
            if (image != null) {
                // Not image/png: for that type the JVM's URL.getContent() hands back no stream. A
                // missing file throws, and is answered 404.
                type = "application/octet-stream";
                body = Files.readAllBytes(Paths.get("stubs/images", image));
            }
        } catch (Exception e) {
            body = null;
        }

        int status = 200;
        if (body == null) {
            status = 404;
            type = "application/json";
            body = "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject find(String provider, String key, String value) throws Exception {
        JSONArray stations = data.getJSONArray(provider);
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString(key).equals(value)) {
                return stations.getJSONObject(i);
            }
        }
        return null;
    }

    private static String parameter(String query, String name) {
        Matcher m = PARAMETER.matcher(query == null ? "" : query);
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return m.group(2);
            }
        }
        return null;
    }

    private static byte[] json(JSONObject payload) throws Exception {
        return new JSONObject().put("status", "success").put("data", payload).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
