// Stands in for the app's remote server, which can't be had: config refresh (POST /config),
// retention and activity reports (POST /report/retention, /report/activity), scan-result upload
// (POST /upload/scan) and update check (GET /update). A plain JDK HTTP server on 127.0.0.1 that
// serves server/config.json and server/update.json from the class path, answers each report "0",
// and keeps each upload in memory and appends it to scan_uploads.txt in the folder
// named by the system property stubserver.dir (default: the temp dir), answering {"code":0}.
// Start: java -cp target/classes server.StubServer [port]   (default port 8765)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StubServer implements HttpHandler {
    private final HttpServer http;
    private final File uploadFile;
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(int port) throws IOException {
        File dir = new File(System.getProperty("stubserver.dir", System.getProperty("java.io.tmpdir")));
        dir.mkdirs();
        uploadFile = new File(dir, "scan_uploads.txt");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("StubServer on http://127.0.0.1:" + server.getPort() + "/, uploads to " + server.getUploadFile());
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public List<String> getUploads() {
        return new ArrayList<>(uploads);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), "UTF-8");
        int code = 200;
        String answer;
        if (path.equals("/config")) {
            answer = resource("config.json");
        } else if (path.equals("/update")) {
            answer = resource("update.json");
        } else if (path.equals("/report/retention") || path.equals("/report/activity")) {
            answer = "0";
        } else if (path.equals("/upload/scan")) {
            storeUpload(body);
            answer = "{\"code\":0}";
        } else {
            code = 404;
            answer = "not found";
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + code + (body.isEmpty() ? "" : " " + body));
        byte[] out = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized void storeUpload(String body) throws IOException {
        uploads.add(body);
        FileOutputStream fos = new FileOutputStream(uploadFile, true);
        try {
            fos.write((body + "\n").getBytes("UTF-8"));
        } finally {
            fos.close();
        }
    }

    private static String resource(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/server/" + name);
        if (in == null) {
            throw new IOException("missing class-path resource /server/" + name);
        }
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
