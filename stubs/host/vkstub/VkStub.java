// Stand-in for the social network's servers, which can't be had here: the API at
// https://api.vk.com/method/..., the sign-in at https://oauth.vk.com, the mobile audio pages, the
// track files and photos at https://m.vk.com. Answers are computed from stubs/data/vkstub.json and
// the request. The app reaches it unchanged through JVM settings: an HTTPS server on 127.0.0.1 with
// its own certificate, a CONNECT proxy in front of it, and that certificate as trust store.
// Also the media device: MediaPlayer prepares any source it is given.
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VkStub {
    /**
     * Every media source reports this same 60 000 ms length, unlike a real MediaPlayer, which
     * reports the length of the media it decoded.
     */
    public static final int TRACK_MILLIS = 60_000;
    private static final String STORE = "target/vkstub.p12";
    private static final String PASS = "vkstub";

    public final String userId;
    public final String token;
    /** The user's own tracks and groups, changed by audio.add, audio.delete and groups.join. */
    public final List<String> myTracks = new ArrayList<>();
    public final List<String> groups = new ArrayList<>();
    private final JSONObject data;
    private final HttpsServer server;
    private final ServerSocket proxy;

    public static VkStub start() throws Exception {
        // Any source prepares here, including URLs and files that hold no audio, whereas Android's
        // MediaPlayer fails to prepare data it cannot decode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        return new VkStub();
    }

    private VkStub() throws Exception {
        try (InputStream in = VkStub.class.getResourceAsStream("/vkstub.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject user = data.getJSONObject("user");
        userId = user.getString("id");
        token = user.getString("token");
        JSONArray mine = data.getJSONArray("my_tracks");
        for (int i = 0; i < mine.length(); i++) myTracks.add(mine.getString(i));
        JSONArray joined = data.getJSONArray("groups");
        for (int i = 0; i < joined.length(); i++) groups.add(joined.getString(i));

        KeyStore keyStore = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();

        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptTunnels, "vkstub-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** One certificate for the three hosts, made once; the first HTTPS connection fixes the trust store. */
    private static synchronized KeyStore keyStore() throws Exception {
        File file = new File(STORE);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "vkstub", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=api.vk.com",
                    "-ext", "SAN=dns:api.vk.com,dns:m.vk.com,dns:oauth.vk.com", "-storetype", "PKCS12",
                    "-keystore", STORE, "-storepass", PASS, "-keypass", PASS).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASS.toCharArray());
        }
        return keyStore;
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "vkstub-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the CONNECT head up to the blank line, then pipes bytes both ways to the server. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0) return;
                matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> pipe(in, s));
            up.start();
            pipe(s.getInputStream(), c);
            up.join();
        } catch (Exception ignored) {
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            if (host.startsWith("api.vk.com") && path.startsWith("/method/")) {
                send(exchange, 200, "application/json", api(path.substring(8), params).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/authorize")) {
                // The token goes straight back in the redirect fragment, with no sign-in or
                // permission page, whatever client_id or scope was asked for; oauth.vk.com shows
                // such a page to a user who is not signed in.
                exchange.getResponseHeaders().add("Location", params.get("redirect_uri")
                        + "#access_token=" + token + "&expires_in=0&user_id=" + userId);
                send(exchange, 302, "text/html", new byte[0]);
            } else if (path.equals("/blank.html")) {
                send(exchange, 200, "text/html", "<html><body></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/audio")) {
                send(exchange, 200, "text/html", playlistsPage(exchange.getRequestURI().getQuery()));
            } else if (path.startsWith("/mp3/")) {
                sendTrack(exchange, track(path.substring(5, path.length() - 4)));
            } else if (path.startsWith("/photo/")) {
                // Each photo is a 32×32 PNG of a single colour taken from the path's hash, not a
                // picture of the user.
                send(exchange, 200, "image/png", photo(path.hashCode()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException ignored) {
        }
    }

    /** duration (s) x bitrate (kbps) worth of bytes, so size and kbps follow from the data. */
    private static void sendTrack(HttpExchange exchange, JSONObject track) throws IOException {
        if (track == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long length = track.optLong("duration") * track.optLong("bitrate") * 1000 / 8;
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, length);
        byte[] chunk = new byte[8192];
        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) i;
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = length; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(left, chunk.length));
            }
        } catch (IOException ignored) {
        }
    }

    private static byte[] photo(int seed) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(seed & 0x7f | 0x40, seed >> 8 & 0x7f | 0x40, seed >> 16 & 0x7f | 0x40).getRGB();
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject api(String method, Map<String, String> p) throws JSONException {
        // The access_token is the only parameter checked; the API version parameter v, which the
        // real API requires, is ignored here.
        if (!token.equals(p.get("access_token"))) {
            return error(5, "User authorization failed: invalid access_token.");
        }
        String owner = p.getOrDefault("owner_id", userId);
        int count = Integer.parseInt(p.getOrDefault("count", "100"));
        switch (method) {
            case "audio.get":
                List<String> refs = p.containsKey("album_id") ? refs(find("playlists", owner, p.get("album_id")))
                        : owner.equals(userId) ? myTracks : refs(find("friends", null, owner));
                return items(tracks(refs, count));
            case "audio.add":
                String ref = p.get("owner_id") + "_" + p.get("audio_id");
                if (track(ref) == null) return error(15, "Access denied");
                myTracks.add(0, ref);
                return new JSONObject().put("response", Integer.parseInt(p.get("audio_id")));
            case "audio.delete":
                boolean removed = owner.equals(userId) && myTracks.removeIf(r -> r.endsWith("_" + p.get("audio_id")));
                return removed ? new JSONObject().put("response", 1) : error(15, "Access denied");
            case "audio.getRecommendations":
                List<String> others = new ArrayList<>(allRefs());
                others.removeAll(myTracks);
                return items(tracks(others, count));
            case "audio.getPopular":
                String genre = p.getOrDefault("genre_id", "0");
                JSONArray popular = new JSONArray();
                for (String r : allRefs()) {
                    JSONObject t = track(r);
                    if (popular.length() < count && (genre.equals("0") || genre.equals(t.getString("genre_id")))) {
                        popular.put(t);
                    }
                }
                return new JSONObject().put("response", popular);
            case "groups.get":
                return items(new JSONArray(groups));
            case "groups.join":
                if (!groups.contains(p.get("group_id"))) groups.add(p.get("group_id"));
                return new JSONObject().put("response", 1);
            case "friends.get":
                JSONArray friends = data.getJSONArray("friends");
                JSONArray out = new JSONArray();
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject f = friends.getJSONObject(i);
                    out.put(new JSONObject().put("id", f.getLong("id")).put("first_name", f.getString("first_name"))
                            .put("last_name", f.getString("last_name"))
                            .put("photo_200", "https://m.vk.com/photo/" + f.getLong("id") + ".png"));
                }
                return items(out);
            default:
                return error(3, "Unknown method passed.");
        }
    }

    private static JSONObject items(JSONArray items) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("count", items.length()).put("items", items));
    }

    /**
     * request_params is always an empty array here, while the API lists the request's parameters
     * in it.
     */
    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
                .put("request_params", new JSONArray()));
    }

    /** The entry of a data list with that id (and owner_id, when given), or null. */
    private JSONObject find(String list, String owner, String id) throws JSONException {
        JSONArray array = data.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (o.getString("id").equals(id) && (owner == null || o.getString("owner_id").equals(owner))) return o;
        }
        return null;
    }

    private static List<String> refs(JSONObject holder) throws JSONException {
        List<String> refs = new ArrayList<>();
        JSONArray tracks = holder == null ? new JSONArray() : holder.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) refs.add(tracks.getString(i));
        return refs;
    }

    private List<String> allRefs() throws JSONException {
        List<String> refs = new ArrayList<>();
        JSONArray tracks = data.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            refs.add(tracks.getJSONObject(i).getString("owner_id") + "_" + tracks.getJSONObject(i).getString("id"));
        }
        return refs;
    }

    private JSONArray tracks(List<String> refs, int count) throws JSONException {
        JSONArray out = new JSONArray();
        for (String r : refs) {
            if (out.length() < count) out.put(track(r));
        }
        return out;
    }

    /** The track "owner_id_id" as the API answers it, with its file's url; null when unknown. */
    public JSONObject track(String ref) throws JSONException {
        JSONArray tracks = data.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            if ((t.getString("owner_id") + "_" + t.getString("id")).equals(ref)) {
                return new JSONObject(t.toString()).put("url", "https://m.vk.com/mp3/" + ref + ".mp3");
            }
        }
        return null;
    }

    /** The user's playlists as the mobile audio page lists them, in #au_search_playlist_items. */
    private byte[] playlistsPage(String query) throws JSONException {
        StringBuilder html = new StringBuilder("<html><body><div id=\"au_search_playlist_items\">");
        if (("act=audio_playlists" + userId).equals(query)) {
            JSONArray lists = data.getJSONArray("playlists");
            for (int i = 0; i < lists.length(); i++) {
                JSONObject l = lists.getJSONObject(i);
                String key = l.getString("owner_id") + "_" + l.getString("id");
                String href = "/audio?act=audio_playlist" + key + (l.has("access_hash") ? "&access_hash=" + l.getString("access_hash") : "");
                html.append("<div class=\"audioPlaylistsPage__item _audioPlaylistsPage__item").append(key).append("\">")
                        .append("<div class=\"audioPlaylistsPage__cell audioPlaylistsPage__cell_link\"><a href=\"")
                        .append(href.replace("&", "&amp;")).append("\"><span class=\"audioPlaylistsPage__title\">")
                        .append(l.getString("title")).append("</span></a></div></div>");
            }
        }
        return html.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }
}
