// Stand-in for the Google Drive v3 server, which can't be had here: a small in-memory server on
// loopback that answers exactly the requests GoogleSession sends. "root" is the top folder; a
// request without an access token is refused; modifiedTime changes on every write.
package drivestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer {
    public static final String FOLDER = "application/vnd.google-apps.folder";

    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");
    private static final Pattern MIME = Pattern.compile("mimeType(!?=)'([^']*)'");

    private static class Item {
        String id, name, mimeType, parent, modifiedTime;
        byte[] content;
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final HttpServer server;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private long lastWrite;
    private int nextId;
    private int failIn = -1;

    public DriveServer() throws IOException {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        seed(null);
    }

    /** The address to give GoogleSession in the system property googledrive.server. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Empties the drive, then copies the local folder dir (if any) into it. */
    public synchronized void seed(File dir) throws IOException {
        failIn = -1;
        items.clear();
        Item root = new Item();
        root.id = "root";
        root.mimeType = FOLDER;
        root.modifiedTime = now();
        items.put(root.id, root);
        if (dir != null) {
            seed(dir, root.id);
        }
    }

    private void seed(File dir, String parent) throws IOException {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Item item = add(parent, f.getName(), f.isDirectory() ? FOLDER : mimeType(f.getName()));
            if (f.isDirectory()) {
                seed(f, item.id);
            } else {
                item.content = Files.readAllBytes(f.toPath());
            }
        }
    }

    /** Answers 503, as a busy server does, to the one request that follows the next n. */
    public synchronized void failAfter(int n) {
        failIn = n;
    }

    /** The content of the file at a slash path such as /a/b.txt, or null when there is none. */
    public synchronized byte[] content(String path) {
        String id = "root";
        for (String name : path.substring(1).split("/")) {
            String found = null;
            for (Item item : items.values()) {
                if (id.equals(item.parent) && name.equals(item.name)) {
                    found = item.id;
                }
            }
            if (found == null) {
                return null;
            }
            id = found;
        }
        return items.get(id).content;
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    private String now() {
        lastWrite = Math.max(System.currentTimeMillis(), lastWrite + 1);
        return format.format(lastWrite);
    }

    private Item add(String parent, String name, String mimeType) {
        Item item = new Item();
        item.id = "id" + (++nextId);
        item.parent = parent;
        item.name = name;
        item.mimeType = mimeType;
        item.modifiedTime = now();
        if (!FOLDER.equals(mimeType)) {
            item.content = new byte[0];
        }
        items.put(item.id, item);
        return item;
    }

    private void delete(String id) {
        items.remove(id);
        for (Item child : new ArrayList<>(items.values())) {
            if (id.equals(child.parent)) {
                delete(child.id);
            }
        }
    }

    /**
     * Every metadata answer here carries id, name, mimeType, modifiedTime and, for files, size,
     * whatever fields parameter is sent; real Drive v3 returns only a small default set of fields
     * unless the fields parameter asks for more.
     */
    private static JSONObject json(Item item) throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", item.id).put("name", item.name)
                .put("mimeType", item.mimeType).put("modifiedTime", item.modifiedTime);
        return item.content == null ? o : o.put("size", String.valueOf(item.content.length));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, Math.max(eq, 0)), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : query.get("access_token");
            byte[] request = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (failIn >= 0 && failIn-- == 0) {
                    throw new Failure(503, "Backend Error");
                }
                // Any non-empty token is accepted in this stub, whereas Drive checks that the
                // token is valid and answers 401 when it is not.
                if (token == null || token.isEmpty()) {
                    throw new Failure(401, "Login Required");
                }
                Object answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, request);
                if (answer instanceof byte[]) {
                    type = "application/octet-stream";
                    body = (byte[]) answer;
                } else if (answer == null) {
                    status = 204;
                    body = null;
                } else {
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Failure f) {
            status = f.status;
            body = error(f.status, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error(400, "Bad Request");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] error(int status, String message) {
        return ("{\"error\":{\"code\":" + status + ",\"message\":\"" + message + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private Item item(String id) throws Failure {
        Item item = items.get(id);
        if (item == null) {
            throw new Failure(404, "File not found: " + id);
        }
        return item;
    }

    private Object answer(String method, String path, Map<String, String> query, byte[] request)
            throws Failure, JSONException {
        String[] parts = path.split("/");
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            return list(query);
        }
        if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JSONObject meta = new JSONObject(new String(request, StandardCharsets.UTF_8));
            // A create request without parents fails here with 400 through the JSON lookup, unlike
            // Drive, which puts such a file in the root of My Drive.
            String parent = meta.getJSONArray("parents").getString(0);
            if (!FOLDER.equals(item(parent).mimeType)) {
                throw new Failure(400, "Parent is not a folder");
            }
            return json(add(parent, meta.getString("name"), meta.optString("mimeType", "application/octet-stream")));
        }
        if (path.startsWith("/drive/v3/files/") && parts.length == 5) {
            Item item = item(parts[4]);
            switch (method) {
                case "GET":
                    if ("media".equals(query.get("alt"))) {
                        if (item.content == null) {
                            throw new Failure(403, "Only files with binary content can be downloaded");
                        }
                        return item.content;
                    }
                    return json(item);
                case "DELETE":
                    delete(item.id);
                    return null;
            }
        }
        if (path.startsWith("/drive/v3/files/") && path.endsWith("/copy") && parts.length == 6 && method.equals("POST")) {
            Item from = item(parts[4]);
            if (from.content == null) {
                throw new Failure(403, "Folders cannot be copied");
            }
            JSONObject meta = new JSONObject(new String(request, StandardCharsets.UTF_8));
            JSONArray parents = meta.optJSONArray("parents");
            String parent = parents == null ? from.parent : parents.getString(0);
            item(parent);
            Item copy = add(parent, meta.optString("name", from.name), from.mimeType);
            copy.content = from.content.clone();
            return json(copy);
        }
        // Only simple media uploads by PATCH are served here; Drive also takes multipart and
        // resumable uploads, which this stub answers with 404.
        if (path.startsWith("/upload/drive/v3/files/") && parts.length == 6 && method.equals("PATCH")
                && "media".equals(query.get("uploadType"))) {
            Item item = item(parts[5]);
            if (item.content == null) {
                throw new Failure(403, "Folders have no content");
            }
            item.content = request;
            item.modifiedTime = now();
            return json(item);
        }
        throw new Failure(404, "Not Found");
    }

    private JSONObject list(Map<String, String> query) throws Failure, JSONException {
        String parent = null;
        List<String[]> mimeRules = new ArrayList<>();
        // The query language here knows only "'id' in parents", mimeType = or != a quoted value,
        // and trashed=false, joined by and; other terms Drive accepts, such as name contains or
        // clauses joined by or, get 400 in this stub.
        for (String clause : query.getOrDefault("q", "").trim().split("\\s+and\\s+")) {
            Matcher in = IN_PARENTS.matcher(clause.trim());
            Matcher mime = MIME.matcher(clause.trim());
            if (in.matches()) {
                parent = in.group(1);
            } else if (mime.matches()) {
                mimeRules.add(new String[] {mime.group(1), mime.group(2)});
            } else if (!clause.trim().equals("trashed=false")) {
                throw new Failure(400, "Invalid Value");
            }
        }
        if (parent != null) {
            item(parent);
        }
        List<Item> found = new ArrayList<>();
        for (Item item : items.values()) {
            boolean ok = item.parent != null && (parent == null || parent.equals(item.parent));
            for (String[] rule : mimeRules) {
                ok &= rule[0].equals("=") == rule[1].equals(item.mimeType);
            }
            if (ok) {
                found.add(item);
            }
        }
        // The page token here is a plain decimal offset into the matching items, where Drive's
        // page tokens are opaque strings.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Math.min(Integer.parseInt(query.get("pageSize")), 1000) : 100;
        JSONArray files = new JSONArray();
        for (int i = start; i < Math.min(start + size, found.size()); i++) {
            files.put(json(found.get(i)));
        }
        JSONObject page = new JSONObject().put("files", files);
        return start + size < found.size() ? page.put("nextPageToken", String.valueOf(start + size)) : page;
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
