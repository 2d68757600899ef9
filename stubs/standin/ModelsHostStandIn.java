/*
 * Models host stand-in: replaces the outside static file server the app downloads its local
 * models from (ModelDownloadWorker's RangedUrlSource: HEAD for the length, GET with an optional
 * "Range: bytes=N-" to resume). A small HTTP server on loopback (a free port) that serves the
 * files under a root directory. The app reaches it through the "models_host" setting
 * (prefs "veldetra_models"), e.g. putString("models_host", ModelsHostStandIn.url()).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModelsHostStandIn {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static HttpServer server;
    private static File root;

    private ModelsHostStandIn() {}

    /** Serves the files under {@code dir} (URL path = path below dir) on 127.0.0.1, free port. */
    public static synchronized void start(File dir) throws IOException {
        stop();
        root = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ModelsHostStandIn::handle);
        server.start();
    }

    public static synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (!f.getPath().startsWith(root.getCanonicalPath()) || !f.isFile()
                    || !(head || "GET".equals(ex.getRequestMethod()))) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long len = f.length();
            long from = 0;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches()) {
                from = Long.parseLong(m.group(1));
                if (from >= len) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (len - 1) + "/" + len);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            int code = from > 0 ? 206 : 200;
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, len - from);
            try (RandomAccessFile in = new RandomAccessFile(f, "r");
                    OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } finally {
            ex.close();
        }
    }
}
