package com.zalmetix.mmd.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * STAND-IN for the company site www.company.example, which can't be had here: a small HTTPS
 * server on 127.0.0.1:443 (stubs/hosts points the name here), with the certificate of the
 * keystore that the build makes (-Dstubs.keystore). It serves, from its folder (stubs/site):
 * /mmd/challenge.php, the current challenge of challenge.json; /mmd/latest.php, the newest
 * release (highest num) of releases.json; any other /mmd/ file as it is, such as a release's APK.
 * It reads the request line itself, as the JDK's HttpServer refuses the bare "user=%" that the
 * app sends for every rep.
 */
public final class CompanySite implements Closeable {
    private final Path dir;
    private final SSLServerSocket server;

    public static CompanySite start(Path dir) throws Exception {
        return new CompanySite(dir);
    }

    private CompanySite(Path dir) throws Exception {
        this.dir = dir;
        char[] password = System.getProperty("stubs.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "company-site");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> answer(socket), "company-site-request").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void answer(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // the headers tell nothing that the answer needs
            }
            String path = request[1].split("\\?")[0];
            Path file = dir.resolve(path.replaceFirst("^/mmd/", "")).normalize();
            String status = "200 OK", type = "application/json";
            byte[] body;
            if (path.equals("/mmd/challenge.php")) {
                body = Files.readAllBytes(dir.resolve("challenge.json"));
            } else if (path.equals("/mmd/latest.php")) {
                body = latest().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/mmd/") && file.startsWith(dir) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                type = "application/vnd.android.package-archive";
            } else {
                status = "404 Not Found";
                body = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            OutputStream out = socket.getOutputStream();
            out.write(String.format("HTTP/1.1 %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                    status, type, body.length).getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            System.err.println("company site: " + e);
        }
    }

    /** The release with the highest num, with the fields that latest.php gives. */
    private String latest() throws Exception {
        JSONArray releases = new JSONArray(new String(Files.readAllBytes(dir.resolve("releases.json")), StandardCharsets.UTF_8));
        JSONObject newest = releases.getJSONObject(0);
        for (int i = 1; i < releases.length(); i++) {
            if (releases.getJSONObject(i).getInt("num") > newest.getInt("num")) newest = releases.getJSONObject(i);
        }
        JSONObject answer = new JSONObject();
        for (String key : new String[]{"num", "versionName", "url", "releaseNotes"}) answer.put(key, newest.get(key));
        return answer.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
