// STAND-IN: a tiny replacement for the internet radio / file server the app's live stream and
// remote tracks live on, which can't be had. It is started by the README's command,
//   java stubs/RadioServer.java [port] [folder]      (defaults: 8000, stubs/files)
// and binds to 127.0.0.1 only. It serves:
//   /files/<name>  each file of the folder (audio/mpeg, audio/wav, audio/ogg; 404 otherwise)
//   /stream        a live stream: one of the folder's files sent in a loop, endlessly, paced,
//                  with an icy-br header; each connected client counts as a listener
//   /7.html        SHOUTcast v1 statistics built from those listeners:
//                  current,status,peak,max,unique,bitrate,song title
//   /page.html     a plain HTML page (for tests that the downloader refuses HTML)
// Tests may use start(port, folder) (port 0 = any free port), port() and stop().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {
    /**
     * The maximum is only reported in /7.html, never enforced: this stub still serves a further
     * listener, whereas a SHOUTcast server turns away clients past its maximum.
     */
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    /** 128 kbit/s is 16 KB/s: an 8 KB chunk every half second. */
    private static final int CHUNK_BYTES = 8192;
    private static final long CHUNK_MILLIS = 500;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();

    private RadioServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static RadioServer start(int port, File folder) throws IOException {
        return new RadioServer(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops at once; the endless /stream responses end when their threads are interrupted. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/files");
        RadioServer radio = start(port, folder);
        System.out.println("RadioServer (stand-in) on http://127.0.0.1:" + radio.port()
                + "/ serving " + folder.getAbsolutePath());
        System.out.println("  /files/<name>  /stream  /7.html  /page.html");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.equals("/stream")) {
                serveStream(exchange);
            } else if (path.equals("/7.html")) {
                // Status is always 1 here, even with no file to stream, while SHOUTcast reports 0
                // when no source is connected; one listener from one address gives 1,1,1,32,1,128
                // and the file name.
                String body = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                        + uniqueAddresses.size() + "," + BITRATE + "," + songTitle();
                sendText(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
            } else if (path.equals("/page.html")) {
                sendText(exchange, 200, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><head><title>Radio</title></head>"
                        + "<body><p>This is a web page, not audio.</p></body></html>");
            } else {
                sendText(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** Sends the stream file in paced chunks until the client goes away or the server stops. */
    private void serveStream(HttpExchange exchange) throws IOException {
        File file = streamFile();
        if (file == null) {
            sendText(exchange, 404, "text/plain", "No audio to stream");
            return;
        }
        uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            // Every file goes out as audio/mpeg, paced at 8 KB per half second whatever its real
            // format and rate, where a SHOUTcast stream carries its source's own type and bitrate.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.getResponseHeaders().set("icy-name", "RadioServer stand-in");
            // A length of 0 makes HttpServer send a chunked body with no end; a SHOUTcast v1
            // server answers with an ICY status line and a plain unchunked body.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = new byte[CHUNK_BYTES];
            while (!Thread.currentThread().isInterrupted()) {
                try (InputStream in = new FileInputStream(file)) {
                    int count;
                    while ((count = in.read(chunk)) != -1) {
                        out.write(chunk, 0, count);
                        out.flush();
                        Thread.sleep(CHUNK_MILLIS);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener disconnected, or the server is stopping
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** The first .mp3 of the folder by name, else its first audio file; null when it has none. */
    private File streamFile() {
        File[] files = folder.listFiles(f -> f.isFile() && !contentType(f.getName()).equals("application/octet-stream"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().toLowerCase().endsWith(".mp3")) {
                return f;
            }
        }
        return files[0];
    }

    private String songTitle() {
        File file = streamFile();
        return file != null ? file.getName() : "";
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
