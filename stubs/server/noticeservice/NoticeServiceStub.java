// Stand-in for the notices service that GMNotificationManager asks
// (https://notices.example/n/notice/check/android/{osVersion}/{appType}/{appVersion}/{locale}), which
// can't be had here. It answers each check with the notices in notices.txt beside this file (read
// anew on every request), in the XML that GMNotificationManager reads with simple-xml. It listens
// with TLS (stubs/tls/server.p12) on port 443 of the address that the JVM gives for notices.example,
// which stubs/hosts points at this machine; the runs trust the certificate through stubs/tls/trust.p12.
// Tests: NoticeServiceStub.start() / stop(). By hand, from the project root after `mvn test-compile`:
//   java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes noticeservice.NoticeServiceStub
package noticeservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import tls.TlsServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NoticeServiceStub {

    static final String HOST = "notices.example";
    static final String ROOT = "/n/notice/check/android/";
    static final String DATA = "stubs/server/noticeservice/notices.txt";
    // Kept in the system properties, so that a start from another class loader (each Robolectric
    // sandbox has its own) finds it running.
    static final String RUNNING = "noticeservice.NoticeServiceStub.server";

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Notices service stand-in on https://" + HOST + ROOT);
    }

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (System.getProperties().get(RUNNING) != null) return;
        HttpsServer server = TlsServer.create(HOST);
        server.createContext(ROOT, NoticeServiceStub::handle);
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() {
        HttpsServer server = (HttpsServer) System.getProperties().remove(RUNNING);
        if (server != null) server.stop(0);
    }

    static void handle(HttpExchange ex) throws IOException {
        // {osVersion}/{lite|pro}/{appVersion}/{locale}; any other path is not a check.
        String[] parts = ex.getRequestURI().getPath().substring(ROOT.length()).split("/");
        boolean check = parts.length == 4 && parts[0].matches("\\d+") && parts[1].matches("lite|pro")
                && !parts[2].isEmpty() && !parts[3].isEmpty();
        byte[] out = check ? notices().getBytes(UTF_8) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(check ? 200 : 404, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String notices() throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<notifications>");
        for (String line : Files.readAllLines(Path.of(DATA), UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            sb.append("<notification id=\"").append(Integer.parseInt(f[0].trim())).append("\" post=\"").append(esc(f[1]))
                    .append("\" expiration=\"").append(esc(f[2])).append("\" title=\"").append(esc(f[3]))
                    .append("\" url=\"").append(esc(f[4])).append("\"/>");
        }
        return sb.append("</notifications>").toString();
    }

    static String esc(String s) {
        return s.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
