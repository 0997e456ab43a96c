// Stand-in for the remote hosts the playlists point at: a small working HTTP server on this
// machine that serves the remote audio files (GET /files/<name>, 404 when missing), a Shoutcast
// status line (GET /7.html: current,status,peak,max,unique,bitrate,song title) counted from its own
// stream listeners, and a live stream (GET /stream) that loops a file for a bounded time.
// Start: java stubs/StubServer.java [port]   (port 8766 unless given; the playlists' URLs name it)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    static final Path FILES = Paths.get(System.getProperty("stub.files", "stubs/files"));
    static final String SONG = "Stub Radio - Test Tone";
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final AtomicInteger unique = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", StubServer::file);
        server.createContext("/7.html", StubServer::status);
        server.createContext("/stream", StubServer::stream);
        server.start();
        System.out.println("stub server on http://localhost:" + port);
    }

    static void file(HttpExchange x) throws IOException {
        Path p = FILES.resolve(x.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!p.startsWith(FILES) || !Files.isRegularFile(p)) {
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(x, 200, p.toString().endsWith(".wav") ? "audio/wav" : "audio/mpeg", Files.readAllBytes(p));
    }

    static void status(HttpExchange x) throws IOException {
        String line = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + unique.get()
                + "," + BITRATE + "," + SONG;
        send(x, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // Loops the stream file for at most a minute, or until the listener goes away.
    static void stream(HttpExchange x) throws IOException {
        byte[] audio = Files.readAllBytes(FILES.resolve("stream.wav"));
        int now = listeners.incrementAndGet();
        unique.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        x.getResponseHeaders().set("Content-Type", "audio/wav");
        x.getResponseHeaders().set("icy-name", SONG);
        x.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + 60_000;
        try (OutputStream out = x.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException gone) {
            // the listener closed the stream
        } finally {
            listeners.decrementAndGet();
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
