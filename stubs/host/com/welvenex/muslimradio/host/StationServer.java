/*
 * Serves each /stream/NAME request as 64 blocks of 8192 zero bytes, adding a StreamTitle block
 * after each one when metadata was asked for and a title is set, and then closes the connection,
 * whereas a live station keeps streaming.
 */
package com.welvenex.muslimradio.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the radio stations, a server: a small HTTP server on 127.0.0.1:18650, where the
 * stations of stubs/database.json point.
 * /stream/NAME streams audio bytes; when the client asks for ICY metadata and the station was
 * given a title, a StreamTitle block follows every icy-metaint bytes. /images/FILE serves
 * stubs/images/FILE. Any other path answers 200, as the connectivity probe expects.
 */
public class StationServer {
    public static final int PORT = 18650;
    private static final int META_INTERVAL = 8192;
    private static final int BLOCKS = 64;
    private final Map<String, String> titles = new ConcurrentHashMap<>();

    public StationServer() throws IOException {
        ServerSocket serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket socket = serverSocket.accept();
                daemon(() -> serve(socket));
            }
        });
    }

    /** The title that station NAME (its URL ends in /stream/NAME) sends from now on. */
    public void setTitle(String station, String title) {
        titles.put(station, title);
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
                // the client went away
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) throws IOException {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            if (path.startsWith("/stream/")) {
                String title = titles.get(path.substring("/stream/".length()));
                icy &= title != null;
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                        + (icy ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                for (int i = 0; i < BLOCKS; i++) {
                    out.write(new byte[META_INTERVAL]);
                    if (icy) {
                        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                        block[0] = (byte) ((block.length - 1) / 16);
                        System.arraycopy(text, 0, block, 1, text.length);
                        out.write(block);
                    }
                }
            } else if (path.startsWith("/images/")) {
                Path image = Paths.get("stubs/images", path.substring("/images/".length()));
                byte[] body = Files.exists(image) ? Files.readAllBytes(image) : null;
                out.write((body != null ? "HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + body.length
                        : "HTTP/1.0 404 Not Found\r\nContent-Length: 0").getBytes(StandardCharsets.ISO_8859_1));
                out.write("\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                if (body != null) out.write(body);
            } else {
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }
}
