package com.tm.speedtest;

public interface STVideoTestResult {

    int getLoadTime();

    int getDuration();

    int getStalls();

    int getErrors();

    int getErrorCount();

    String getUrl();

    int[] getDownloadSamples();

    int[] getUploadSamples();

    int[] getPingSamples();

    int[] getLatencySamples();

}
