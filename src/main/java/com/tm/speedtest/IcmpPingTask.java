/*
 * Runs the system ping command against one host and waits for it to exit. It then collects the
 * whole standard output and hands the text to PingParser, posting the parsed PingResult to the
 * handler. The loop body runs at most once, because every path clears running. cancel can be
 * called from another thread to close the streams and destroy the process.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class IcmpPingTask extends SpeedTestTask {
    private boolean running;
    private final String host;
    private final Handler handler;
    private Process process;
    private InputStream processOutput;
    private ByteArrayOutputStream outputBuffer;

    public IcmpPingTask(Handler handler, String host) {
        this.running = true;
        this.process = null;
        this.processOutput = null;
        this.outputBuffer = null;
        this.handler = handler;
        this.host = host;
    }

    @Override
    public final void run() {
        String errorMsg = "";
        int errorCode = 0;
        Thread thisThread = Thread.currentThread();

        // If the thread is already interrupted or cancel ran first, the loop is skipped. No output
        // is read, and the parser then reports 506 "Invalid ping response".
        while (!thisThread.isInterrupted() && running) {
            Runtime runtime = Runtime.getRuntime();
            try {
                process = runtime.exec(new String[]{"ping", "-c 5", host});
            } catch (Exception e) {
                errorCode = 506;
                errorMsg = e.getMessage();
                running = false;
                break;
            }

            if (process != null) {
                try {
                    // The handler is notified before the blocking wait. Interrupting this thread
                    // makes waitFor throw, which is recorded as 506.
                    handler.sendEmptyMessage(302);
                    process.waitFor();
                } catch (Exception e) {
                    errorCode = 506;
                    errorMsg = e.getMessage();
                    running = false;
                    break;
                }

                try {
                    processOutput = process.getInputStream();
                } catch (Exception e) {
                    errorCode = 503;
                    errorMsg = e.getMessage();
                    running = false;
                    break;
                }

                // Output is read only after the process has exited, in 1024-byte chunks appended
                // to outputBuffer until read returns -1.
                byte[] buffer = new byte[1024];
                outputBuffer = new ByteArrayOutputStream();
                int bytesRead = 0;

                while (bytesRead >= 0) {
                    try {
                        bytesRead = processOutput.read(buffer);
                        if (bytesRead > 0) {
                            outputBuffer.write(buffer, 0, bytesRead);
                        }
                    } catch (Exception e) {
                        errorCode = 503;
                        errorMsg = e.getMessage();
                        running = false;
                        break;
                    }
                }
                running = false;
            } else {
                errorCode = 503;
                errorMsg = "Ping failed";
                running = false;
            }
        }

        // rawOutput stays null when no output was collected, including when exec itself failed.
        String rawOutput = null;
        if (outputBuffer != null) {
            rawOutput = outputBuffer.toString();
        }
        PingResult result = PingParser.parsePingOutput(rawOutput, host, errorCode, errorMsg);
        handler.obtainMessage(304, result).sendToTarget();
    }

    @Override
    public final void cancel() {
        running = false;
        // Destroying the process lets a blocked waitFor return, and closing the stream ends a
        // pending read with an exception.
        if (processOutput != null) {
            try {
                processOutput.close();
            } catch (IOException ignored) {
            }
        }
        if (outputBuffer != null) {
            try {
                outputBuffer.close();
            } catch (IOException ignored) {
            }
        }
        if (process != null) {
            process.destroy();
        }
    }
}
