// Stand-in for the cell service that SendCellInfo reports to
// (https://api.skycast.example/mdata/?mnc=&mcc=&lac=&cellid=&lat=&lng=&asu=&appid=), which can't be
// had here. It takes each report of a serving cell with the position where it was seen, answers 200
// and keeps it (received()); a report that lacks a field or has a field that is not a number gets
// 400, which the app keeps in its cache and sends again later. It listens with TLS
// (stubs/tls/server.p12) on port 443 of the address that the JVM gives for api.skycast.example,
// which stubs/hosts points at this machine; the runs trust the certificate through stubs/tls/trust.p12.
// Tests: CellServiceStub.start() / stop() / received(). By hand, from the project root after `mvn test-compile`:
//   java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes cellservice.CellServiceStub
package cellservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tls.TlsServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CellServiceStub {

    static final String HOST = "api.skycast.example";
    static final String ROOT = "/mdata/";
    static final String[] NUMBERS = {"mnc", "mcc", "lac", "cellid", "lat", "lng", "asu"};
    // The server and the reports are kept in the system properties, so that a start or a look from
    // another class loader (each Robolectric sandbox has its own) finds them.
    static final String RUNNING = "cellservice.CellServiceStub.server";
    static final String RECEIVED = "cellservice.CellServiceStub.received";

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Cell service stand-in on https://" + HOST + ROOT);
    }

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (System.getProperties().get(RUNNING) != null) return;
        HttpsServer server = TlsServer.create(HOST);
        server.createContext(ROOT, CellServiceStub::handle);
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() {
        HttpsServer server = (HttpsServer) System.getProperties().remove(RUNNING);
        if (server != null) server.stop(0);
    }

    /** The reports taken so far, oldest first: each one's fields by name, as sent. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, String>> received() {
        Object list = System.getProperties().get(RECEIVED);
        if (list == null) {
            list = Collections.synchronizedList(new ArrayList<Map<String, String>>());
            System.getProperties().put(RECEIVED, list);
        }
        return (List<Map<String, String>>) list;
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> report = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) report.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        boolean valid = ex.getRequestMethod().equals("GET") && report.get("appid") != null && !report.get("appid").isEmpty();
        for (String name : NUMBERS) {
            try {
                Double.parseDouble(report.get(name));
            } catch (RuntimeException e) {
                valid = false;
            }
        }
        if (valid) received().add(report);
        ex.sendResponseHeaders(valid ? 200 : 400, -1);
        ex.close();
    }
}
