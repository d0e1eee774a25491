/*
 * Runs the shell command from RilLogTrace.shellCommand on the AsyncTask worker thread and sends
 * message 5 to the result handler once the command prints any byte. Before it starts the command,
 * doInBackground posts message 1, delayed by 10 seconds, to a handler whose callback is this
 * object. When that message arrives, handleMessage cancels the task and destroys the process.
 */
package com.tm.monitoring;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tm.qos.RilLogTrace;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class CommandTask extends AsyncTask implements Handler.Callback {
    Handler resultHandler;
    private Handler timeoutHandler;
    /**
     * Volatile because the worker thread writes it and the timeout handler's thread reads it.
     */
    private volatile Process commandProcess;


    public CommandTask(Handler r) {
        resultHandler = r;
        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // the task must be created on a thread that has one.
        timeoutHandler = new Handler(this);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        int read = 0;

        try {

            if (timeoutHandler != null)
              timeoutHandler.sendEmptyMessageDelayed(1, 10000);
            Process mLogcatProc = null;

            mLogcatProc = Runtime.getRuntime().exec(RilLogTrace.shellCommand);
            commandProcess = mLogcatProc;

            final BufferedInputStream reader = new BufferedInputStream(mLogcatProc.getInputStream());

            byte[] line = new byte[90];

            // wait for the first output of the command
            while ((read = reader.read(line)) != -1) {
                if (read > 0) {
                    break;
                }
            }

            reader.close();

            if ((read > 0) && (resultHandler != null)) {
                resultHandler.sendEmptyMessage(5);
            }

        }
        catch (final IOException e) {
            CoreMediator.logError(e);

        }
        return null;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        try {

            switch (msg.what) {

                case 1:
                    this.cancel(true);
                    if (commandProcess != null)
                        commandProcess.destroy();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            CoreMediator.logError(e);
        }

        return false;
    }

}
