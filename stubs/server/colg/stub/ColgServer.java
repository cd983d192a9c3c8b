/*
 * Stand-in for the colg.cn servers: bbs.colg.cn (the Discuz mobile API, http and https), www.colg.cn (news, home,
 * comment and game API) and every image, APK and video URL they hand out, and api.example's split-info API (see
 * SplitInfoSite). Used by the tests and the start.
 * It runs in-process on a loopback port as an HTTP proxy: absolute-form requests for http URLs, CONNECT then TLS
 * (self-signed certificate for bbs.colg.cn and www.colg.cn in colg.p12, beside this file) for https URLs.
 * Data lives in memory (see ColgSite), seeded in code. Contract: the project's notes on the colg.cn API.
 */
package colg.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ColgServer {
    static final String KEYSTORE = "colg.p12";
    static final String PASSWORD = "colgstub";

    final ColgSite site = new ColgSite();
    public final SplitInfoSite splitInfo = new SplitInfoSite();
    /** How many of the forum API's next requests get the front server's error page (an HTML 502), as when it is down. */
    public final AtomicInteger down = new AtomicInteger();
    private ServerSocket serverSocket;
    private SSLSocketFactory tls;

    /** Starts on a free loopback port and returns it. */
    public int start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = ColgServer.class.getResourceAsStream(KEYSTORE);
        try {
            ks.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket s = serverSocket.accept();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "colg-stub-conn");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "colg-stub");
        acceptor.setDaemon(true);
        acceptor.start();
        return getPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** How many of its banner ads (three) the home page carries from now on. */
    public void setHomeAds(int count) {
        site.homeAds = count;
    }

    /** Points the JVM's http/https proxy and trust store at this server. */
    public void useAsProxy() throws IOException {
        String port = String.valueOf(getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static File trustStore;

    /** The keystore copied once to a temporary file (the trust store needs a path). */
    static synchronized File trustStoreFile() throws IOException {
        if (trustStore != null) return trustStore;
        File f = File.createTempFile("colg", ".p12");
        f.deleteOnExit();
        InputStream in = ColgServer.class.getResourceAsStream(KEYSTORE);
        OutputStream out = new FileOutputStream(f);
        try {
            copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        return trustStore = f;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** One request per connection (answered with Connection: close); CONNECT first for https. */
    void serve(Socket s) {
        try {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            Map<String, String> headers = readHeaders(in);
            // A CONNECT is never tunnelled to the host it names: TLS always ends here with the
            // colg certificate.
            if (line != null && line.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, s.getInetAddress().getHostAddress(), s.getPort(), true);
                ssl.setUseClientMode(false);
                in = new BufferedInputStream(ssl.getInputStream());
                out = ssl.getOutputStream();
                line = readLine(in);
                headers = readHeaders(in);
            }
            if (line == null) return;
            String[] parts = line.split(" ");
            Req req = new Req(parts[0], parts[1], headers);
            // Only a Content-Length body is read, so a chunked request body leaves the form empty.
            String length = headers.get("content-length");
            if (length != null) {
                byte[] body = new byte[Integer.parseInt(length.trim())];
                int off = 0;
                while (off < body.length) {
                    int n = in.read(body, off, body.length - off);
                    if (n < 0) break;
                    off += n;
                }
                parseForm(new String(body, 0, off, StandardCharsets.UTF_8), req.form);
            }
            Resp resp;
            if ("api.example".equals(headers.get("host"))) {
                resp = splitInfo.handle(req);
            } else if (req.path.equals("/api/mobile/index.php") && down.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                resp = new Resp("text/html; charset=utf-8",
                        "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                resp.status = 502;
            } else {
                synchronized (site) {
                    resp = site.handle(req);
                }
            }
            write(out, req, resp);
        } catch (IOException e) {
            // the client went away (e.g. a download tool that only wanted the length)
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    static void write(OutputStream out, Req req, Resp resp) throws IOException {
        // Statuses other than 206 and 416 go out with the reason phrase OK, 502 included.
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(resp.status)
                .append(resp.status == 206 ? " Partial Content" : resp.status == 416 ? " Range Not Satisfiable" : " OK")
                .append("\r\nContent-Type: ").append(resp.type)
                .append("\r\nContent-Length: ").append(resp.body.length)
                .append("\r\nConnection: close\r\n");
        for (String h : resp.headers) sb.append(h).append("\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        // APKs go out at about 1 MB/s, as a download does, so that its progress can be seen and paused
        for (int off = 0; !req.method.equals("HEAD") && off < resp.body.length; off += 65536) {
            out.write(resp.body, off, Math.min(65536, resp.body.length - off));
            if (resp.type.endsWith("package-archive")) {
                out.flush();
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') buf.write(c);
        }
        if (c == -1 && buf.size() == 0) return null;
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int i = line.indexOf(':');
            // A repeated header keeps only its last value, so of two Cookie lines only the second
            // is seen.
            if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
        }
        return headers;
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** A request: path, query, form, headers. */
    static class Req {
        final String method, path;
        final Map<String, String> query = new HashMap<String, String>(), form = new HashMap<String, String>();
        final Map<String, String> headers;

        Req(String method, String target, Map<String, String> headers) {
            this.method = method;
            this.headers = headers;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) parseForm(target.substring(q + 1), query);
        }

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        String f(String key) {
            String v = form.get(key);
            return v == null ? "" : v;
        }

        String cookie(String name) {
            String c = headers.get("cookie");
            if (c == null) return "";
            for (String part : c.split(";")) {
                part = part.trim();
                if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
            }
            return "";
        }
    }

    /** A response: status, content type, body, extra header lines. */
    static class Resp {
        int status = 200;
        final String type;
        final byte[] body;
        final List<String> headers = new ArrayList<String>();

        Resp(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }
}
