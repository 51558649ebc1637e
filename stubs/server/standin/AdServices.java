package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the SDK's ad and statistics servers, which are ad services and not rebuilt here.
 * It listens on 127.0.0.1 (a free port) and reads the form body of each POST:
 * hitType "cku", "not_ads" and "not2_ads" get the reply their parsers read, built from
 * stubs/server/ads.json and the request; every other hitType (the statistics) gets 200, or 204
 * while noContent is set. Every POST is recorded with its fields. GET /files/NAME serves
 * stubs/server/files/NAME (404 if absent), held halfway while hold is set, and broken off halfway
 * once for each NAME in cut.
 * The SDK reaches it through the system property evnevik.server (see README).
 */
public class AdServices implements HttpHandler {
    private static final File DIR = new File("stubs/server");

    /** The data file as loaded; a run may change it before the next request. */
    public final JSONObject data;
    /** While set, a file's second half is sent only once it is counted down (a download still running). */
    public volatile CountDownLatch hold;
    /** Files whose next download breaks off halfway. */
    public final Set<String> cut = ConcurrentHashMap.newKeySet();
    /** While set, the statistics hits get 204 No Content, a reply without a body. */
    public volatile boolean noContent;
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();
    private final HttpServer server;
    private int requests;

    public AdServices() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "ads.json").toPath()), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The recorded POSTs of one hitType, oldest first. */
    public List<Map<String, String>> hits(String hitType) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> hit : hits) {
            if (hitType.equals(hit.get("hitType"))) {
                found.add(hit);
            }
        }
        return found;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(new File(DIR, "files"), new File(exchange.getRequestURI().getPath()).getName());
                if (exchange.getRequestURI().getPath().startsWith("/files/") && file.isFile()) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    boolean broken = cut.remove(file.getName());
                    exchange.sendResponseHeaders(200, broken ? 0 : bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes, 0, bytes.length / 2);
                    out.flush();
                    if (broken) {
                        // the 500 reply below fails too, the headers being out, and the server drops the connection
                        throw new IOException("broken off");
                    }
                    CountDownLatch held = hold;
                    if (held != null) {
                        held.await(10, TimeUnit.SECONDS);
                    }
                    out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                    out.close();
                } else {
                    reply(exchange, 404, "not found".getBytes("UTF-8"));
                }
                return;
            }
            Map<String, String> form = parseForm(exchange.getRequestBody().readAllBytes());
            boolean empty = noContent;
            hits.add(form);
            String hitType = form.get("hitType");
            String body;
            if ("cku".equals(hitType)) {
                body = cku(form);
            } else if ("not_ads".equals(hitType)) {
                body = notAds(form);
            } else if ("not2_ads".equals(hitType)) {
                body = not2Ads(form);
            } else if (empty) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            } else {
                body = "ok";
            }
            reply(exchange, 200, body.getBytes("UTF-8"));
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private synchronized JSONObject base(Map<String, String> form, boolean published) throws Exception {
        JSONObject base = new JSONObject();
        base.put("r_id", form.get("hitType") + "-" + form.get("lang") + "-" + (++requests));
        if (published) {
            base.put("r_stat", "1");
        }
        base.put("ad_req_dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return base;
    }

    private JSONObject ad(String adId) throws Exception {
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            if (adId.equals(ads.getJSONObject(i).getString("adid"))) {
                JSONObject ad = new JSONObject(ads.getJSONObject(i).toString());
                for (String key : new String[] { "icon", "img", "url" }) {
                    if (!ad.getString(key).contains("://")) {
                        ad.put(key, base() + "/files/" + ad.getString(key));
                    }
                }
                return ad;
            }
        }
        throw new IllegalArgumentException("no ad " + adId);
    }

    private String cku(Map<String, String> form) throws Exception {
        JSONObject config = data.getJSONObject("cku");
        JSONObject cku = new JSONObject().put("stat", config.getString("stat"));
        if (!"0".equals(config.getString("stat"))) {
            JSONObject ad = ad(config.getString("ad"));
            JSONObject shown = new JSONObject();
            for (String key : new String[] { "adid", "appname", "pkg", "url", "openmode" }) {
                shown.put(key, ad.getString(key));
            }
            for (String key : new String[] { "bar", "slogan", "submitbtn", "cancelbtn" }) {
                shown.put(key, config.getString(key));
            }
            cku.put("data", shown);
        }
        return new JSONObject().put("base", base(form, false)).put("cku", cku)
                .put("d_ctrl", data.getJSONObject("d_ctrl")).toString();
    }

    private String notAds(Map<String, String> form) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            list.put(ad(ads.getJSONObject(i).getString("adid")));
        }
        JSONObject detail = new JSONObject().put("version", data.getString("version"))
                .put("num", list.length()).put("list", list);
        return new JSONObject().put("base", base(form, true)).put("u_detail", detail).toString();
    }

    private String not2Ads(Map<String, String> form) throws Exception {
        JSONObject config = data.getJSONObject("not2");
        JSONObject not2 = new JSONObject().put("stat", config.getString("stat"));
        if (!"0".equals(config.getString("stat"))) {
            not2.put("data", new JSONObject().put("adid", config.getString("ad"))
                    .put("title", config.getString("title")).put("slogan", config.getString("slogan")));
        }
        return new JSONObject().put("base", base(form, false)).put("not2", not2).toString();
    }

    private static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(body, "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
