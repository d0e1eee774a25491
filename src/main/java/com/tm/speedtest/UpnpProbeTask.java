/*
 * Opens a TCP socket to the given host on the UPnP port from SpeedTestUtil, sends the prebuilt
 * SOAP request, reads until the peer closes the connection, and posts the Base64 form of the reply
 * to the handler as message 99. The loop makes a single attempt; a connect or I/O failure ends it,
 * and whatever bytes were read by then are kept.
 */
package com.tm.speedtest;

import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * class that sends upnp request to a given upnp server and sends the base64 encoded response to the handler
 *
 */
public final class UpnpProbeTask extends SpeedTestTask {

    private final Handler handler;
    private final String name;
    private final String host;
    private boolean running = true;

    public UpnpProbeTask(final Handler inhandler, final String deviceName, final String ip) {
        this.handler = inhandler;
        this.name = deviceName;
        this.host = ip;
    }

    @Override
    public final void run() {
        String upnpResponse = null;
        Socket socketUpnpSession = null;
        final String upnpHost = this.host;
        final int upnpPort = SpeedTestUtil.getUpnpPort();
        final String request = SpeedTestUtil.buildUpnpSoapRequest(upnpHost);

        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        while (this.running) {
            socketUpnpSession = new Socket();
            try {
                final InetSocketAddress upnpAddr = new InetSocketAddress(upnpHost, upnpPort);

                // Connecting waits at most 3000 ms, but no read timeout is set, so the read loop
                // lasts until the peer closes the socket; the request's Connection: close header
                // asks the server to do so.
                socketUpnpSession.connect(upnpAddr, 3000);
                socketUpnpSession.setReceiveBufferSize(8192);
                socketUpnpSession.setKeepAlive(false);

                final InputStream is = socketUpnpSession.getInputStream();
                final OutputStream outs = socketUpnpSession.getOutputStream();
                // getBytes uses the platform default charset.
                outs.write(request.getBytes());
                outs.flush();

                final byte[] buffer = new byte[1024];
                int read = is.read(buffer);

                while (read > 0) {
                    os.write(buffer, 0, read);
                    read = is.read(buffer);
                }

                this.running = false;
                break;
            } catch (IOException e) {
                this.running = false;
                break;
            }
        }

        // When nothing was read, the empty string is posted as-is rather than encoded; NO_WRAP
        // keeps the Base64 text on one line.
        upnpResponse = os.toString();
        if (upnpResponse != null && upnpResponse.length() > 0) {
            upnpResponse = Base64.encodeToString(upnpResponse.getBytes(), Base64.NO_WRAP);
        }

        this.handler.obtainMessage(99, upnpResponse).sendToTarget();
    }

    @Override
    public final void cancel() {
        // Only stops a loop that has not yet started; it does not close a socket already in use.
        this.running = false;
    }
}
