// Stand-in for the speed-test servers the SDK measures against (com.tm.speedtest; outside servers, not rebuilt): the
// server list at the speed-test config URL, naming this server; the download files testvec_<n>[M].bin streamed at their
// named size (n KiB, or n MiB); the upload scripts ds3jhgs7_NN.php, which read the chunked body and answer its length;
// the icon the HTTP ping fetches; the test pages the website test loads. Each request is printed with its byte count.
// MeasurementServer registers each handler under its path.
package com.tm.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpeedTestHandlers {

    private static final Pattern TEST_FILE = Pattern.compile("/testfolder/testvec_(\\d+)(M?)\\.bin");
    private static final Pattern UPLOAD = Pattern.compile("/testfolder/ds3jhgs7_\\d+\\.php");
    private static final byte[] BLOCK = new byte[64 * 1024];
    /** bytes a second each connection carries, as over a 32 Mbit/s link: loopback alone is too fast to measure */
    private static final long RATE = 4 * 1024 * 1024;

    static {
        new Random(1).nextBytes(BLOCK);
    }

    /** The speed-test servers: this one, as "netId;url;count;country". */
    static void serverList(HttpExchange ex) throws IOException {
        final String self = "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
        answer(ex, 200, "application/json", ("{\"speedtest_server_url\": [\"0;" + self + ";1;LOCAL\"]}").getBytes(StandardCharsets.UTF_8));
    }

    static void testFolder(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final Matcher file = TEST_FILE.matcher(path);
        if ("GET".equals(ex.getRequestMethod()) && file.matches()) {
            final long size = Long.parseLong(file.group(1)) * (file.group(2).isEmpty() ? 1024 : 1024 * 1024);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, size);
            final long start = System.currentTimeMillis();
            long sent = 0;
            try (OutputStream out = ex.getResponseBody()) {
                while (sent < size) {
                    final int n = (int) Math.min(BLOCK.length, size - sent);
                    out.write(BLOCK, 0, n);
                    sent += n;
                    pace(start, sent);
                }
            } catch (IOException stoppedByClient) {
                ex.close();
            }
            log(ex, "sent " + sent + " of " + size + " bytes");
        } else if ("POST".equals(ex.getRequestMethod()) && UPLOAD.matcher(path).matches()) {
            final long start = System.currentTimeMillis();
            long received = 0;
            final byte[] buffer = new byte[16 * 1024];
            try (InputStream in = ex.getRequestBody()) {
                for (int n; (n = in.read(buffer)) > 0;) {
                    received += n;
                    pace(start, received);
                }
            } catch (IOException stoppedByClient) {
                log(ex, "stopped after " + received + " bytes");
                ex.close();
                return;
            }
            log(ex, "received " + received + " bytes");
            answer(ex, 200, "text/plain", String.valueOf(received).getBytes(StandardCharsets.UTF_8));
        } else {
            answer(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Waits until the bytes so far fit the rate. */
    private static void pace(long start, long bytes) {
        final long ahead = start + bytes * 1000 / RATE - System.currentTimeMillis();
        if (ahead > 0) {
            try {
                Thread.sleep(ahead);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A blank 16x16 icon, sent with its Content-Length. */
    static void icon(HttpExchange ex) throws IOException {
        final ByteBuffer ico = ByteBuffer.allocate(6 + 16 + 40 + 16 * 16 * 4 + 16 * 4).order(ByteOrder.LITTLE_ENDIAN);
        ico.putShort((short) 0).putShort((short) 1).putShort((short) 1);
        ico.put((byte) 16).put((byte) 16).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32);
        ico.putInt(ico.capacity() - 22).putInt(22);
        ico.putInt(40).putInt(16).putInt(32).putShort((short) 1).putShort((short) 32);
        answer(ex, 200, "image/x-icon", ico.array());
    }

    static void page(HttpExchange ex) throws IOException {
        final String name = ex.getRequestURI().getPath();
        final StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(name)
                .append("</title></head><body><h1>").append(name).append("</h1>");
        for (int i = 1; i <= 50; i++) {
            html.append("<p>Paragraph ").append(i).append(" of the speed-test page.</p>");
        }
        answer(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        log(ex, status + ", " + body.length + " bytes");
    }

    private static void log(HttpExchange ex, String what) {
        System.out.println("[stand-in] speed test: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + what);
    }
}
