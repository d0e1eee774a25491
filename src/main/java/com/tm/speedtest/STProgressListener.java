/*
 * Callback receiving numbered progress events with current value and maximum.
 */
package com.tm.speedtest;

public interface STProgressListener {

    void onProgress(int event, int progress, int max);

}
