// Stand-in for the measurement servers the com.tm SDK talks to (StoreMessage upload, speed test), which can't be had:
// a small server on the JDK's built-in HTTP server, listening on 127.0.0.1 at the port of the system property
// standin.port (default 8765, the port of the config asset's URLs; 0 takes a free port). Each part of the server is
// a handler of its own, registered by one line in the constructor. Run it with main, or in-process with start().
package com.tm.standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MeasurementServer {
    private int port;
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** the StoreMessage endpoint, with the messages it has kept */
    public final StoreMessageHandler store = new StoreMessageHandler();

    public MeasurementServer(int port) {
        this.port = port;
        handlers.put("/Services/StoreMessage/PostPlain", store);
        handlers.put("/mobile_clients/configs/speedtest/", SpeedTestHandlers::serverList);
        handlers.put("/testfolder/", SpeedTestHandlers::testFolder);
        handlers.put("/favicon.ico", SpeedTestHandlers::icon);
        handlers.put("/testpage", SpeedTestHandlers::page);
    }

    /** @return the port the setting gives */
    public static int configuredPort() {
        return Integer.getInteger("standin.port", 8765);
    }

    public synchronized MeasurementServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
            server.createContext(e.getKey(), e.getValue());
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        System.out.println("[stand-in] measurement server listening on " + getUrl());
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            System.out.println("[stand-in] measurement server stopped");
        }
    }

    /** @return the port listened on, the one asked for or the free one taken; start() again takes it again */
    public synchronized int getPort() {
        return port;
    }

    /** @return the base URL the SDK's config points at */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        new MeasurementServer(configuredPort()).start();
    }
}
