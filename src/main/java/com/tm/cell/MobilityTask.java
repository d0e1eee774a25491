package com.tm.cell;

import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.CoreMediator;

import java.util.TreeMap;

/**
 * Runs the mobility analysis on a background thread in order to prevent
 * blocking of the UI thread.
 */
public final class MobilityTask extends android.os.AsyncTask<TreeMap<Long,Integer>,Long,String> implements Handler.Callback
{
    private final String tag = "RO.MobDetector.AsyncTask";
    private String key;
    private Handler handler;
    private final int taskId = 1;
    private final long timeoutMillis = 60 * 1000;

    public MobilityTask(String key)
    {
        super();
        this.key = key;
        // Handler(this) binds to the constructing thread's Looper, so the task must be created on
        // a thread that has one, such as the UI thread.
        this.handler = new Handler(this);
    }

    @Override
    public final boolean handleMessage(Message message)
    {
        try
        {
            // Only messages whose what equals taskId cancel the task, with interruption. Returning
            // false still passes every message on to Handler.handleMessage.
            if(message.what == this.taskId)
                this.cancel(true);
        }
        catch(Exception e)
        {
            CoreMediator.logError(e);
        }
        return false;
    }

    /**
     * Override the doInBackground method ensuring that all the analysis is
     * performed on a separate thread.
     */
    @Override
    protected final String doInBackground(TreeMap<Long,Integer>... data)
    {
        MobilityDetector subject = new MobilityDetector(this.key);
        // Only the first argument is analyzed; calling execute with no argument throws.
        TreeMap<Long,Integer> timeSeries = data[0];
        subject.analyze(timeSeries);
        // Drops any pending cancel message once the analysis finishes, so it cannot cancel a task
        // that has already completed.
        this.handler.removeMessages(this.taskId);
        return "";
    }

    /**
     * onPostExecute is invoked only on the UI thread.
     */
    @Override
    protected final void onPostExecute(String result)
    {
        return;
    }
}
