// Stand-in for the measurement server's StoreMessage service (POST <base>/Services/StoreMessage/PostPlain), part of
// MeasurementServer: decodes each payload as com.tm.util.PayloadCrypto builds it, keeps and prints the message and
// answers with the JSON StoreMessageTask reads. Payload: "payload=", header "00E6" + flags (8 hex) + "1" + encryption
// nibble + "A3", TLV length (4 hex), the TLV block XOR-ciphered with the CRC-64 of header, length and plain block,
// that CRC (16 hex), then Base64 of the gzipped text. With encryption "2" the gzip is AES-256-CBC encrypted under a
// random key sealed with the real server's RSA public key; no private key for it exists, so that body stays sealed.
package com.tm.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tm.util.CodecUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StoreMessageHandler implements HttpHandler {
    /** the TLV tags PayloadCrypto writes, with their names */
    private static final String[] TAGS = { "10", "channel", "11", "reserved", "12", "message number", "13", "attempt",
            "14", "tx success", "15", "tx failed", "16", "tx dropped", "17", "random id 2", "18", "random id 3",
            "19", "network", "1A", "SIM", "1B", "config id", "1C", "package", "1D", "app name", "1E", "app version code",
            "1F", "app version name", "20", "config version", "21", "SDK build", "22", "config date" };
    /** RSA-2048 block of the sealed AES key, then the AES IV */
    private static final int SEALED_KEY = 256, IV = 16;

    private final List<Message> messages = new ArrayList<>();

    /** One decoded message. */
    public static final class Message {
        public String header;
        public int flags;
        public char encryption;
        /** the TLV fields by name, as numbers, texts or hex */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** the text, when the body is not sealed */
        public String text;
        /** the length of the sealed body */
        public int sealedBytes;

        @Override
        public String toString() {
            if (!header.startsWith("00E6")) {
                return "  header " + header + ", text: " + text;
            }
            StringBuilder sb = new StringBuilder("  header ").append(header).append(", flags ")
                    .append(String.format("%08X", flags)).append(" (version ")
                    .append(flags - ((flags & 0x8000) != 0 ? 0xE08C00 : 0xE00C00)).append("), CRC-64 ok\n  ")
                    .append(fields);
            if (text != null) {
                return sb.append("\n  text: ").append(text).toString();
            }
            return sb.append("\n  body sealed for the real server's RSA key: ").append(SEALED_KEY).append(" B key, ")
                    .append(IV).append(" B IV, ").append(sealedBytes - SEALED_KEY - IV).append(" B AES-256-CBC of the gzip")
                    .toString();
        }
    }

    /** @return the messages kept so far */
    public List<Message> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int code = 200;
        int status = 100;
        try {
            Message m = decode(body);
            int n;
            synchronized (messages) {
                messages.add(m);
                n = messages.size();
            }
            System.out.println("[stand-in] StoreMessage " + n + ", " + body.length() + " chars:\n" + m);
        } catch (RuntimeException e) {
            code = 400;
            status = 0;
            System.out.println("[stand-in] StoreMessage rejected, " + body.length() + " chars: " + e.getMessage());
        }
        byte[] answer = ("{\"status\":" + status + ",\"length\":" + body.length() + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    static Message decode(String body) {
        if (!body.startsWith("payload=")) {
            throw new IllegalArgumentException("no payload");
        }
        String p = body.substring(8);
        Message m = new Message();
        if (p.startsWith("00E00B0000")) {
            // PayloadCrypto's form when building failed: the device report and the exception in plain text
            m.header = p.substring(0, 10);
            m.text = p.substring(10);
            return m;
        }
        if (!p.startsWith("00E6")) {
            throw new IllegalArgumentException("unknown header " + p.substring(0, Math.min(16, p.length())));
        }
        m.header = p.substring(0, 16);
        m.flags = (int) Long.parseLong(p.substring(4, 12), 16);
        m.encryption = p.charAt(13);
        String length = p.substring(16, 20);
        int tlvEnd = 20 + 2 * Integer.parseInt(length, 16);
        long crc = Long.parseUnsignedLong(p.substring(tlvEnd, tlvEnd + 16), 16);
        byte[] tlv = HexFormat.of().parseHex(p, 20, tlvEnd);
        CodecUtils.xorKeystream(tlv, tlv.length, crc);
        if (CodecUtils.crc64(m.header + length + CodecUtils.bytesToHex(tlv)) != crc) {
            throw new IllegalArgumentException("CRC-64 does not match");
        }
        for (int i = 0; i + 2 <= tlv.length; i += 2 + (tlv[i + 1] & 0xff)) {
            String tag = String.format("%02X", tlv[i]);
            String hex = HexFormat.of().withUpperCase().formatHex(tlv, i + 2, i + 2 + (tlv[i + 1] & 0xff));
            m.fields.put(name(tag), value(tag, hex));
        }
        byte[] data = Base64.getDecoder().decode(p.substring(tlvEnd + 16));
        if (m.encryption == '0') {
            m.text = new String(CodecUtils.decompress(data), StandardCharsets.UTF_8);
        } else {
            m.sealedBytes = data.length;
        }
        return m;
    }

    private static String name(String tag) {
        for (int i = 0; i < TAGS.length; i += 2) {
            if (TAGS[i].equals(tag)) {
                return TAGS[i + 1];
            }
        }
        return "tag " + tag;
    }

    private static String value(String tag, String hex) {
        if (hex.isEmpty()) {
            return "";
        }
        switch (tag) {
        case "11": case "17": case "18":
            return hex;
        case "19": case "1A":
            return Integer.parseInt(hex.substring(0, 4), 16) + "-" + Integer.parseInt(hex.substring(4), 16);
        case "1C": case "1D": case "1E": case "1F": case "20":
            return new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8);
        default:
            return Long.toUnsignedString(Long.parseUnsignedLong(hex, 16));
        }
    }
}
