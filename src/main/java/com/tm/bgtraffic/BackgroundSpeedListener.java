package com.tm.bgtraffic;

public interface BackgroundSpeedListener {
}
