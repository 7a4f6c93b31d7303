/*
 * Answers the Drive v2 file requests of the app's own client from memory on a loopback HttpServer.
 * The first instance in a JVM installs an https URL handler that sends every request for the Drive
 * host to the port of the most recent instance. Requests then go through handle, which unpacks the
 * body and method, into the synchronized serve, which dispatches by path; batches re-enter serve
 * once per part. Files, contents and upload sessions are shared between serve and the test-side
 * methods add, update, trash, byTitle and content, which all lock on the same instance.
 */
package com.velrenix.drive;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * A local stand-in for the Drive v2 REST API as the app uses it (files list, insert, multipart and
 * resumable upload, patch, trash, delete, media download and batch), served on the loopback
 * interface. The JVM's https connections to www.googleapis.com are sent to it, so the app's own Drive
 * client talks to it. Bodies are held as ISO-8859-1 strings, one char a byte.
 */
public class FakeDrive {
    private static final String HOST = "www.googleapis.com", FILES = "/drive/v2/files";
    /**
     * A query term: a field name, '=' or '>', and a value with optional single quotes; for example
     * "trashed = false" gives the groups "trashed" and "false".
     */
    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*[=>]\\s*'?([^']*)'?");
    /**
     * Static because the URL handler factory can be installed only once per JVM; the installed
     * handler reads this value on each connection, so it always targets the newest server.
     */
    private static volatile int port;

    /**
     * Insertion order is kept, so listings and byTitle see files in the order they were added.
     */
    public final Map<String, File> files = Collections.synchronizedMap(new LinkedHashMap<String, File>());
    /** The Authorization header of each request, batched ones included. */
    public final List<String> auth = Collections.synchronizedList(new ArrayList<String>());
    /** Runs when a file's content is asked for, before it is sent. */
    public volatile Runnable onDownload;
    /** When not 0, a folder insert is answered with this HTTP status, as a failing server answers. */
    public volatile int folderInsertError;
    private final Map<String, String> contents = new HashMap<>();
    /** Resumable uploads under way: their metadata and the bytes received so far. */
    private final Map<String, String[]> uploads = new HashMap<>();
    private final GsonFactory json = new GsonFactory();
    private final HttpServer server;
    /**
     * The last timestamp given out by tick.
     */
    private long clock;

    public FakeDrive() throws IOException {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // port is still 0 only before the first instance is constructed, so the factory is
        // installed exactly once.
        if (port == 0) {
            // Returning null for other protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Any https host other than the Drive host fails, so no request can leave the
                    // machine.
                    if (!HOST.equals(u.getHost())) throw new IOException("no network");
                    // getFile keeps the path and query, and the request is switched to plain http
                    // on the loopback port.
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, u.getFile()).openConnection();
                }
            });
        }
        // Set after the check above, so the first instance still sees 0 there.
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A file put on Drive from elsewhere (another device); a folder when content is null. */
    public synchronized File add(String title, String description, byte[] content) {
        File f = new File().setTitle(title).setDescription(description);
        return insert(f.setMimeType(content == null ? "application/vnd.google-apps.folder" : "application/vnd.vaulty.vdata"),
                content == null ? null : new String(content, ISO_8859_1));
    }

    /** A description changed elsewhere (another device). */
    public synchronized void update(File f, String description) {
        // The modified date is advanced so that "modifiedDate >" queries pick up the change.
        f.setDescription(description).setModifiedDate(tick());
    }

    public synchronized void trash(File f) {
        f.setLabels(new File.Labels().setTrashed(true)).setModifiedDate(tick());
    }

    public static boolean trashed(File f) {
        return Boolean.TRUE.equals(f.getLabels().getTrashed());
    }

    public synchronized File byTitle(String title) {
        for (File f : files.values()) if (title.equals(f.getTitle())) return f;
        return null;
    }

    public synchronized byte[] content(File f) {
        return contents.get(f.getId()).getBytes(ISO_8859_1);
    }

    private DateTime tick() {
        // Strictly increasing even within one millisecond: if clock is 1000 and the time read is
        // also 1000, the result is 1001. Ids built from it are therefore unique.
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return new DateTime(clock);
    }

    private File insert(File f, String content) {
        DateTime now = tick();
        String id = "id" + now.getValue();
        f.setId(id).setModifiedDate(now).setLabels(new File.Labels().setTrashed(false));
        if (content != null) {
            // The download URL points at the Drive host, so it is routed back here, and its
            // alt=media suffix selects the content branch in serve.
            f.setFileSize((long) content.length()).setDownloadUrl("https://" + HOST + FILES + "/" + id + "?alt=media");
            contents.put(id, content);
        }
        files.put(id, f);
        return f;
    }

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        Headers headers = ex.getRequestHeaders();
        // The client may gzip request bodies.
        if ("gzip".equals(headers.getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        // HttpURLConnection cannot send PATCH, so the client posts with this header; when present
        // it overrides the request line's method.
        String method = headers.getFirst("X-HTTP-Method-Override");
        String range = headers.getFirst("Content-Range");
        // A resumable chunk's Content-Range is passed to serve in place of the content type, with
        // a "range " prefix.
        String type = range != null ? "range " + range : headers.getFirst("Content-Type");
        String[] r = serve(method != null ? method : ex.getRequestMethod(), ex.getRequestURI().toString(),
                headers.getFirst("Authorization"), type, body.toString("ISO-8859-1"));
        byte[] out = r[2].getBytes(ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", r[1]);
        if (r.length > 3) ex.getResponseHeaders().set(r[3], r[4]);
        // -1 tells HttpServer there is no body; 0 would mean a chunked response.
        ex.sendResponseHeaders(Integer.parseInt(r[0]), out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Answers one request with {status, content type, body} and maybe {header, value}. A chunk of a
     * resumable upload comes with its Content-Range as type "range bytes first-last/total".
     */
    private synchronized String[] serve(String method, String uri, String authorization, String type, String body) throws IOException {
        // Logged for every request, including the batch envelope and each of its parts.
        auth.add(authorization);
        URI u = URI.create(uri);
        String path = u.getPath(), q = null;
        String upload = null;
        if (u.getQuery() != null) for (String p : u.getQuery().split("&")) {
            if (p.startsWith("q=")) q = p.substring(2);
            if (p.startsWith("upload_id=")) upload = p.substring(10);
        }
        if (path.startsWith("/batch")) return batch(type, body);
        if (path.equals("/upload" + FILES) && uri.contains("uploadType=resumable")) {
            // The session id is the number of sessions opened so far ("0", "1", …). The Location
            // reuses this URI, so each chunk returns to this branch with upload_id set.
            if (upload == null) {  // the session: its metadata now, its content in chunks to the Location
                upload = Integer.toString(uploads.size());
                uploads.put(upload, new String[]{body, ""});
                return new String[]{"200", "application/json", "", "Location", "https://" + HOST + uri + "&upload_id=" + upload};
            }
            String[] session = uploads.get(upload);
            session[1] += body;
            // The part after the last '/' is the total: for "range bytes 0-99/300" it is "300".
            // With 100 bytes received the reply is 308 with "bytes=0-99"; once 300 bytes are in,
            // the file is inserted.
            String total = type.substring(type.lastIndexOf('/') + 1);
            if (!total.equals(Integer.toString(session[1].length()))) {
                return new String[]{"308", "text/plain", "", "Range", "bytes=0-" + (session[1].length() - 1)};
            }
            return ok(insert(json.fromString(session[0], File.class), session[1]));
        }
        if (path.equals("/upload" + FILES)) {
            // Part 0 is the JSON metadata and part 1 is the content.
            List<String[]> parts = parts(type, body);
            return ok(insert(json.fromString(parts.get(0)[1], File.class), parts.get(1)[1]));
        }
        if (path.equals(FILES)) {
            // Only metadata inserts, folders among them, come through this path, since uploads use
            // the /upload path.
            if (method.equals("POST") && folderInsertError != 0) {
                return new String[]{Integer.toString(folderInsertError), "application/json",
                        "{\"error\":{\"code\":" + folderInsertError + ",\"message\":\"Backend Error\",\"errors\":[{\"reason\":\"backendError\"}]}}"};
            }
            if (method.equals("POST")) return ok(insert(json.fromString(body, File.class), null));
            List<File> items = new ArrayList<>();
            for (File f : files.values()) if (matches(f, q)) items.add(f);
            return new String[]{"200", "application/json", json.toString(new FileList().setItems(items))};
        }
        // The rest of the path after "/drive/v2/files/": for "/drive/v2/files/id5/trash" this
        // gives ["id5", "trash"].
        String[] p = path.substring(FILES.length() + 1).split("/");
        File f = files.get(p[0]);
        if (p.length > 1 && p[1].equals("trash")) {
            trash(f);
        } else if (method.equals("DELETE")) {
            files.remove(p[0]);
            contents.remove(p[0]);
            return new String[]{"204", "application/json", ""};
        } else if (method.equals("PATCH")) {
            update(f, json.fromString(body, File.class).getDescription());
        } else if (uri.endsWith("alt=media")) {
            // Runs while the lock is held, so no other request is served until it returns.
            if (onDownload != null) onDownload.run();
            return new String[]{"200", "application/octet-stream", contents.get(f.getId())};
        }
        // Trash, patch and a plain GET all answer with the file's current metadata.
        return ok(f);
    }

    private String[] ok(File f) throws IOException {
        return new String[]{"200", "application/json", json.toString(f)};
    }

    /** A multipart/mixed batch: each part is one HTTP request, answered in order. */
    private String[] batch(String type, String body) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String[] part : parts(type, body)) {
            String[] request = part[1].split("\r\n\r\n", 2);
            String[] lines = request[0].split("\r\n");
            String[] first = lines[0].split(" ");
            String authorization = null;
            for (String line : lines) if (line.startsWith("Authorization: ")) authorization = line.substring(15);
            // The URI passed on is everything after the host, here "/drive/v2/files/id5". Calling
            // serve again is allowed because Java monitors are reentrant.
            String[] r = serve(first[0], first[1].substring(first[1].indexOf(HOST) + HOST.length()), authorization,
                    "application/json", request.length > 1 ? request[1] : "");
            // Content-Length counts chars, which equals bytes because each char holds one byte.
            out.append("--b\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 ").append(r[0]).append(" X\r\nContent-Type: ")
                    .append(r[1]).append("\r\nContent-Length: ").append(r[2].length()).append("\r\n\r\n").append(r[2]).append("\r\n");
        }
        return new String[]{"200", "multipart/mixed; boundary=b", out.append("--b--\r\n").toString()};
    }

    /** The parts of a multipart body: {headers, content}. */
    private static List<String[]> parts(String type, String body) {
        // The boundary is taken from the type, quoted or not: 'multipart/related; boundary="xyz"'
        // gives xyz, and the body is split on "--xyz".
        String[] chunks = body.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1")));
        List<String[]> parts = new ArrayList<>();
        // Chunk 0 is the text before the first boundary; the chunk starting with "--" follows the
        // closing boundary and ends the parts.
        for (int i = 1; i < chunks.length && !chunks[i].startsWith("--"); i++) {
            // Strips the CRLF after the boundary line and the CRLF before the next boundary.
            String chunk = chunks[i].substring(2, chunks[i].length() - 2);
            int split = chunk.indexOf("\r\n\r\n");
            parts.add(new String[]{chunk.substring(0, split), chunk.substring(split + 4)});
        }
        return parts;
    }

    /** The Drive v2 query forms the app sends: terms joined by "and", alternatives by "or". */
    private static boolean matches(File f, String q) {
        // No query lists every file.
        if (q == null) return true;
        // Splitting on " or " first makes "and" bind tighter: "title = 'a' and trashed = false or
        // title = 'b'" is read as two alternatives.
        for (String alternative : q.split(" or ")) {
            boolean all = true;
            for (String term : alternative.split(" and ")) {
                Matcher m = TERM.matcher(term.trim());
                // Any term form outside the ones handled here throws, so an unexpected query fails
                // the test instead of matching wrongly.
                if (!m.matches()) throw new IllegalArgumentException(q);
                String value = m.group(2);
                switch (m.group(1).toLowerCase()) {
                    case "title": all &= value.equals(f.getTitle()); break;
                    case "mimetype": all &= value.equals(f.getMimeType()); break;
                    case "trashed": all &= Boolean.parseBoolean(value) == trashed(f); break;
                    // Only files modified strictly after the given time match.
                    case "modifieddate": all &= f.getModifiedDate().getValue() > new DateTime(value).getValue(); break;
                    default: throw new IllegalArgumentException(q);
                }
            }
            if (all) return true;
        }
        return false;
    }
}
