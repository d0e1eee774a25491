/*
 * Performs one raw-socket HTTP GET and times it. The constructor prebuilds the request; then
 * connect, sendRequest, readHeaders, parseHeaders and readContent must run in that order, followed
 * by close and buildResult. Each phase records a start and an end timestamp under its label in
 * shared arrays, and each socket read records its own pair. buildResult pairs those timestamps per
 * label into delays and packs them, with response values and the peer address, into a report
 * string on a PingSample.
 */
package com.tm.speedtest;

import com.tm.util.ByteValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;

/**
 * Handles the actual network connection for speed testing.
 */
public final class SpeedTestConnection {
    /**
     * Summed in this order into the delay{} part of the report, so these must match the labels
     * passed to recordTiming.
     */
    private static final String[] PHASE_NAMES = {
            "connect", "dns lookup", "tcp handshake",
            "send request", "read response header",
            "parse response header", "read content", "read stream"
    };

    URL url;
    Socket socket;
    InputStream input;
    OutputStream output;
    byte[] buffer;
    byte[] requestBytes;
    long startTime;
    long endTime;
    /**
     * Counts every byte read, headers and body, so after the first read it can already exceed the
     * header length.
     */
    int bytesReceived;
    int timeout;
    String ifModifiedSince;
    HttpResponseHeaders response;
    /**
     * Starts at 0 and is set once by readContent to the total number of bytes expected, headers
     * included.
     */
    int contentLength;
    int headerLength;
    /**
     * Parallel 32-slot arrays of timestamps and labels; timingCount is the number of slots used.
     */
    long[] timestamps;
    String[] timingLabels;
    int timingCount;
    int addressCount;
    int connectedIndex;
    byte[] ipAddress;

    public SpeedTestConnection(URL url) {
        this.url = url;
        this.timeout = 30000;

        try {
            // 172800000 ms is 48 hours. If formatting fails, the If-Modified-Since header is left
            // out.
            Date twoDaysAgo = new Date(System.currentTimeMillis() - 172800000L);
            this.ifModifiedSince = DateUtils.formatDate(twoDaysAgo);
        } catch (Exception e) {
            this.ifModifiedSince = null;
        }

        String modTime = this.ifModifiedSince;
        String host = url.getHost();
        String path = url.getPath();
        StringBuilder buf = new StringBuilder();
        // Only the path is sent, so a query string in the URL is dropped.
        buf.append("GET ").append(path).append(" HTTP/1.1\r\n");
        buf.append("Accept-Encoding:gzip,deflate\r\n");
        buf.append("Connection:close\r\n");
        buf.append("Accept:*/*\r\n");
        buf.append("Host:").append(host).append("\r\n");

        if (modTime != null) {
            buf.append("If-Modified-Since:").append(modTime).append("\r\n");
        }

        buf.append("\r\n");
        this.requestBytes = buf.toString().getBytes();
        this.buffer = new byte[8192];
        this.response = new HttpResponseHeaders();
        this.timestamps = new long[32];
        this.timingLabels = new String[32];
    }

    public final void connect() throws IOException {
        String host = url.getHost();
        int port = url.getPort();
        // URL.getPort returns -1 when the URL names no port, so 80 is used.
        if (port <= 0) {
            port = 80;
        }
        long dnsStart = 0L;
        long connectStart = 0L;
        long dnsEnd = 0L;

        dnsStart = System.currentTimeMillis();
        startTime = dnsStart;
        InetAddress[] addresses = InetAddress.getAllByName(host);
        dnsEnd = System.currentTimeMillis();
        // "connect" starts before DNS and is closed at the end of this method, so its delay covers
        // lookup, handshake and stream setup.
        recordTiming("connect", dnsStart);
        recordTiming("dns lookup", dnsStart);
        recordTiming("dns lookup", dnsEnd);

        addressCount = addresses.length;
        Socket s = null;

        // Addresses are tried in order. The first to connect within timeout (30000 ms) wins, and
        // its index and raw bytes are kept. Only a failure on the last address is rethrown.
        for (int i = 0; i < addressCount; i++) {
            s = new Socket();
            InetAddress addr = addresses[i];

            try {
                connectStart = System.currentTimeMillis();
                s.connect(new InetSocketAddress(addr, port), timeout);
                // dnsEnd is reused here as the handshake end time.
                dnsEnd = System.currentTimeMillis();
                connectedIndex = i;
                ipAddress = addr.getAddress();
                break;
            } catch (IOException e) {
                if (i == addressCount - 1) {
                    throw e;
                }
            }
        }

        if (s == null) {
            throw new IOException("Can't establish connection");
        }

        recordTiming("tcp handshake", connectStart);
        recordTiming("tcp handshake", dnsEnd);
        socket = s;
        socket.setReceiveBufferSize(8192);
        socket.setKeepAlive(false);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        recordTiming("connect", System.currentTimeMillis());
    }

    public final void sendRequest() throws IOException {
        long start = System.currentTimeMillis();
        output.write(requestBytes);
        output.flush();
        long end = System.currentTimeMillis();
        recordTiming("send request", start);
        recordTiming("send request", end);
    }

    public final int readHeaders() throws IOException {
        long start = System.currentTimeMillis();
        int remaining = buffer.length;
        int offset = 0;
        int headerEnd = -1;
        int bytesRead = timedRead(input, buffer, offset, remaining, this);

        // Reads append to buffer until the blank line that ends the headers appears; headerEnd is
        // the index where that separator starts. If the 8192-byte buffer fills first, the next
        // read asks for 0 bytes, gets 0 and the loop ends.
        while (bytesRead > 0) {
            bytesReceived += bytesRead;
            headerEnd = indexOfBytes(buffer, 0, bytesReceived, ByteValues.DOUBLE_CRLF);
            if (headerEnd >= 0) {
                break;
            }

            offset += bytesRead;
            remaining -= bytesRead;
            bytesRead = timedRead(input, buffer, offset, remaining, this);
        }

        // Without a blank line, the first CRLF is taken as the header end, so at least one
        // complete line is required.
        if (headerEnd < 0) {
            headerEnd = indexOfBytes(buffer, 0, bytesReceived, ByteValues.CRLF);
            if (headerEnd < 0) {
                throw new IOException("Invalid response headers");
            }
        }

        headerLength = headerEnd;
        long end = System.currentTimeMillis();
        recordTiming("read response header", start);
        recordTiming("read response header", end);
        return headerEnd;
    }

    public final void parseHeaders() throws Exception {
        long start = System.currentTimeMillis();
        int headerEnd = headerLength;
        int firstLineEnd = indexOfBytes(buffer, 0, headerEnd, ByteValues.CRLF);
        if (firstLineEnd < 0) {
            firstLineEnd = headerEnd;
        }

        // Parse status line
        int spacePos = indexOfByte(buffer, 0, firstLineEnd, (byte) 32) + 1;
        // For "HTTP/1.1 200 OK", the first space plus one points at "200" and the next space ends
        // it. A status line without two spaces makes the String constructor or parseInt throw, and
        // HttpTestTask reports that as 503.
        int statusEnd = indexOfByte(buffer, spacePos, firstLineEnd, (byte) 32);
        String statusStr = new String(buffer, spacePos, statusEnd - spacePos);
        response.statusCode = Integer.parseInt(statusStr);

        // Parse headers
        int crlfLen = ByteValues.CRLF.length;
        int headerStart = firstLineEnd + crlfLen;
        int headerLineEnd = -1;
        boolean hasMore = true;

        while (hasMore) {
            // The search limit runs one CRLF past headerEnd, so the last header line, whose CRLF
            // starts at headerEnd, is still included.
            headerLineEnd = indexOfBytes(buffer, headerStart, headerEnd + crlfLen, ByteValues.CRLF);
            if (headerLineEnd >= 0) {
                String key = "";
                String value = "";
                int colonPos = indexOfByte(buffer, headerStart, headerLineEnd, (byte) 58);
                if (colonPos > 0) {
                    key = new String(buffer, headerStart, colonPos - headerStart);
                    // The value starts two bytes after the colon, which assumes one space, and is
                    // trimmed. A line without a colon is stored with an empty key, so the
                    // key/value pairing stays intact.
                    value = new String(buffer, colonPos + 2, (headerLineEnd - colonPos) - 2);
                } else {
                    value = new String(buffer, headerStart, headerLineEnd - headerStart);
                }
                response.headers.add(key);
                response.headers.add(value.trim());
                headerStart = headerLineEnd + ByteValues.CRLF.length;
            } else {
                hasMore = false;
            }
        }

        long end = System.currentTimeMillis();
        recordTiming("parse response header", start);
        recordTiming("parse response header", end);
    }

    public final void readContent() throws IOException {
        long start = System.currentTimeMillis();
        // Expected total = body length + headerLength + separator length. For example,
        // headerLength 200 and Content-Length 1000 give 1200 plus the separator. Without a
        // Content-Length header the body length counts as -1.
        contentLength += response.getContentLength() + headerLength + ByteValues.DOUBLE_CRLF.length;

        while (bytesReceived < contentLength) {
            // Body bytes overwrite the buffer from index 0 and are only counted. The loop stops at
            // end of stream even if fewer bytes arrived than expected.
            int bytesRead = timedRead(input, buffer, 0, buffer.length, this);
            if (bytesRead <= 0) {
                break;
            }
            bytesReceived += bytesRead;
        }

        long end = System.currentTimeMillis();
        recordTiming("read content", start);
        recordTiming("read content", end);
    }

    public final void close() {
        // endTime is set only here, so close must run before buildResult for the total time to
        // cover the test.
        endTime = System.currentTimeMillis();
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
    }

    private void recordTiming(String label, long time) {
        // Once all 32 slots are used, further timings are dropped without notice. Later phases can
        // then sum to 0 or leave an unpaired start.
        if (timingCount >= 0 && timingCount < timingLabels.length) {
            timestamps[timingCount] = time;
            timingLabels[timingCount] = label;
            timingCount++;
        }
    }

    public final PingSample buildResult(int errorCode, String errorMsg) {
        PingSample result = new PingSample();

        if (errorMsg == null) {
            errorMsg = "";
        }

        // Build timing string
        StringBuilder timingBuf = new StringBuilder();
        timingBuf.append("delay{");
        int phaseCount = PHASE_NAMES.length;

        for (int i = 0; i < phaseCount; i++) {
            timingBuf.append(sumDelay(PHASE_NAMES[i]));
            timingBuf.append("#");
        }
        timingBuf.append((int) (endTime - startTime));
        timingBuf.append("}");

        // Build values string
        timingBuf.append("val{");
        timingBuf.append(response.statusCode);
        timingBuf.append("#");
        // This call also caches the parsed length in response.contentLength, which is read
        // directly further down.
        timingBuf.append(response.getContentLength());
        timingBuf.append("#");
        timingBuf.append(response.getContentType());
        timingBuf.append("#");
        timingBuf.append(headerLength);
        timingBuf.append("#");
        timingBuf.append(bytesReceived);
        timingBuf.append("#");
        timingBuf.append(addressCount);
        timingBuf.append("#");
        timingBuf.append(connectedIndex);
        timingBuf.append("#");

        if (ipAddress != null) {
            for (int i = 0; i < ipAddress.length; i++) {
                // Masking with 255 prints each byte unsigned, for example (byte)-64 as 192. An
                // IPv4 address therefore reads as dotted decimal, and an IPv6 address as 16 dotted
                // numbers.
                timingBuf.append(ipAddress[i] & 255);
                if (i < ipAddress.length - 1) {
                    timingBuf.append(".");
                }
            }
        }
        timingBuf.append("}");

        if (errorCode > 0) {
            // Braces are stripped from the message so it cannot close the err{} section early.
            timingBuf.append("err{").append(errorCode).append("#")
                    .append(errorMsg.replace("{", "").replace("}", "")).append("}");
        }

        result.report = timingBuf.toString();
        result.totalTime = (int) (endTime - startTime);
        result.handshakeTime = sumDelay("tcp handshake");
        result.contentLength = response.contentLength;
        result.statusCode = response.statusCode;
        result.headerLength = headerLength;
        result.bytesReceived = bytesReceived;
        result.errorCode = errorCode;
        result.errorMessage = errorMsg;
        return result;
    }

    /**
     * Treats successive entries with the same label as a start and an end and adds each gap. For
     * example, "dns lookup" at 1000 and 1040 adds 40. Labels recorded many times, like "read
     * stream", sum over all their pairs.
     */
    private int sumDelay(String phase) {
        int total = 0;
        int startIdx = -1;

        for (int i = 0; i < timingCount; i++) {
            if (phase.equals(timingLabels[i])) {
                if (startIdx < 0) {
                    startIdx = i;
                } else {
                    total = (int) ((long) total + (timestamps[i] - timestamps[startIdx]));
                    startIdx = -1;
                }
            }
        }
        return total;
    }

    private static int timedRead(InputStream stream, byte[] buf, int off, int len, SpeedTestConnection self) throws IOException {
        long start = System.currentTimeMillis();
        int bytesRead = stream.read(buf, off, len);
        long end = System.currentTimeMillis();
        self.recordTiming("read stream", start);
        self.recordTiming("read stream", end);
        return bytesRead;
    }

    private static int indexOfByte(byte[] data, int start, int end, byte target) {
        // Both search helpers reject out-of-range bounds and scan [start, end), returning the
        // first matching index or -1.
        if (start < 0 || start > data.length || end < 0 || end > data.length) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = start; i < end; i++) {
            if (data[i] == target) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfBytes(byte[] data, int start, int end, byte[] pattern) {
        if (start < 0 || start > data.length || end < 0 || end > data.length) {
            throw new IndexOutOfBoundsException();
        }
        int result = -1;
        int maxStart = end - pattern.length;
        // Only start positions where the whole pattern fits before end are tried.
        for (int i = start; i <= maxStart && result < 0; i++) {
            int j;
            for (j = 0; j < pattern.length && pattern[j] == data[i + j]; j++) {
            }
            if (j == pattern.length) {
                result = i;
            }
        }
        return result;
    }
}
