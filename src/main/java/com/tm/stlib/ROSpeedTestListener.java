package com.tm.stlib;

import android.webkit.WebView;

/**
 * interface which needs to be implemented for speed test handling
 */
public interface ROSpeedTestListener {

    /**
     * informs that a speedtest has started
     *
     * @param id unique identifier of started speedtest
     */
    void onSpeedtestDidStart(String id);

    /**
     * informs that ongoing speedtest was cancelled
     *
     * @param id unique identifier of cancelled speedtest
     */
    void onSpeedtestDidCancel(String id);

    /**
     * informs that a speedtest has finished
     *
     * @param id unique identifier of finished speedtest
     */
    void onSpeedtestDidFinish(String id);

    /**
     * informs about progress in following speedtest task
     *
     * @param task     type of task that is running
     * @param progress progress of current task in [0, 1]
     * @param current  currently measured value of the running task
     */
    void onSpeedtestTask(ROSpeedTest.ROSTType task,
                         double progress,
                         double current);

    /**
     * informs that a speedtest task has been started
     *
     * @param task started speedtest task
     */
    void onSpeedtestTaskDidStart(ROSpeedTest.ROSTType task);

    /**
     * informs that a speedtest task has been finished and result is available
     *
     * @param task   finished speedtest task
     * @param result result of finished task
     */
    void onSpeedtestTaskDidFinish(ROSpeedTest.ROSTType task,
                                  ROSTTaskResult result);

    /**
     * informs about progress of the request that fetches the test server
     *
     * @param i progress of the request
     */
    void onSpeedtestServerRequestProgress(int i);

    /**
     * informs that the request that fetches the test server is completed
     */
    void onSpeedtestServerRequestDidFinish();

    /**
     * @return initialized WebView instance for speedtest execution
     */
    WebView getWebView();

}
