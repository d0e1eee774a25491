/*
 * Keeps one lazily created configuration object whose fields hold coordinates, cell codes,
 * intervals, thresholds, volume limits and weight arrays. getInstance builds it on its first call,
 * and the constructor then replaces the coordinates and, for some regions, the two cell codes
 * according to the region field. The rest of the class is static pass-through methods that return
 * their argument unchanged under many names, plus a nested Region holder of twelve integer ids
 * whose values() hands out a copy.
 */
package com.tm.util;

import com.tm.traffic.AppUsage;

import java.util.ArrayList;

/**
 * Singleton holding region dependent configuration values such as
 * coordinates, cell codes, intervals and thresholds.
 */
public final class NetworkConfig {
  /**
   * Static, so it is shared at class level rather than held per instance like most fields below.
   */
  private static int countryCode = 214;

  private static int configVersion = 1;

  /**
   * Field initializers run before the constructor body, so the switch there reads this value; with
   * REGION_1 it takes the first case and every default below stays.
   */
  int region = Region.REGION_1;

  private double latitude = 51.049271;

  private double longitude = 13.737960;

  private int cellAreaCode = 85325;

  private int cellLocationCode = 10346;

  private int pollIntervalMs = 30000;

  private int sampleIntervalMs = 7000;

  private int signalThresholdLow = 35;

  private int signalThresholdHigh = 39;

  private int minPacketSize = 1000;

  private int minBatchSize = 500;

  /**
   * The L suffix makes the product long: 6 × 1024 × 1024 × 1024 = 6,442,450,944, which would
   * overflow int arithmetic (max 2,147,483,647).
   */
  private long volumeLimitBytes = 6L * 1024 * 1024 * 1024;

  /**
   * 20 × 1024 × 1024 = 20,971,520; also computed as long, though this product would fit in an int.
   */
  private long volumeWarningBytes = 20L * 1024 * 1024;

  private int reportIntervalSec = 3600;

  private int uploadIntervalSec = 2400;

  private int maxRetries = 25;

  private int retryDelaySec = 40;

  private int timeoutSec = 51;

  private int sessionTimeoutSec = 23;

  private boolean enabled = true;

  /**
   * Boxed Double, so unlike the primitive fields it can hold null; it starts at 50.0, as does
   * thresholdB.
   */
  private Double thresholdA = 50.0;

  private double[] weightsA = { 0.5, 0.2 };

  private double[] weightsB = { 0.5, 0.2 };

  private Double thresholdB = 50.0;
  /**
   * Same first weight as weightsA and weightsB but a second weight of 0.8 instead of 0.2.
   */
  private double[] weightsC = { 0.5,0.8 };

  private static NetworkConfig instance;

  /**
   * Applies the region specific values; regions 1, 7 and 8 keep the defaults.
   */
  private NetworkConfig() {
    // Only latitude, longitude and the two cell codes change here; intervals, thresholds and
    // limits stay the same for every region. A region value with no case falls to default and
    // keeps all field defaults.
    switch (region)
    {
      case Region.REGION_1:
        break;
      // Region 2 moves the coordinates but assigns the same cell codes as the field defaults.
      case Region.REGION_2:
        latitude = 51.519168;
        longitude = -0.181237;
        cellAreaCode = 85325;
        cellLocationCode = 10346;
        break;
      case Region.REGION_3:
        latitude = 40.4509053;
        longitude = -3.6024214;
        cellAreaCode = 89349;
        cellLocationCode = 11845;
        break;
      case Region.REGION_4:
        latitude = 38.009490;
        longitude = 23.784537;
        cellAreaCode = 88934;
        cellLocationCode = 13548;
        break;
      case Region.REGION_5:
        latitude = 50.077500;
        longitude = 14.487722;
        cellAreaCode = 84834;
        cellLocationCode = 10448;
        break;
      case Region.REGION_6:
        latitude = 41.3462790;
        longitude = 19.7643190;
        cellAreaCode = 20542;
        cellLocationCode = 5240;
        break;
      case Region.REGION_7:
        break;
      case Region.REGION_8:
        break;
      // Regions 9 and 10 reuse region 4's cell codes with their own coordinates.
      case Region.REGION_9:
        latitude = 45.4472036;
        longitude = 9.1242136;
        cellAreaCode = 88934;
        cellLocationCode = 13548;
        break;
      case Region.REGION_10:
        latitude = 44.4654410;
        longitude = 26.0872480;
        cellAreaCode = 88934;
        cellLocationCode = 13548;
        break;
      // Regions 11 and 12 change only the coordinates, keeping the default cell codes.
      case Region.REGION_11:
        latitude = 53.552439;
        longitude = 9.985247;
        break;
      case Region.REGION_12:
        latitude = 52.183410;
        longitude = 20.990137;
        break;
      default:
        break;
    }
  }

  /**
   * Returns the singleton instance, creating it on first use.
   *
   * @return Instance reference
   */
  public static NetworkConfig getInstance() {
    // The first call constructs the instance and runs the region switch; later calls return that
    // same object, so the switch never runs again.
    if (instance != null) {
      return instance;
    }

    instance = new NetworkConfig();
    return instance;
  }

  // The following helpers return their argument unchanged.

  public static int identityIntA(int reportIntervalExt) {
    return reportIntervalExt;
  }

  public static int identityIntB(int latitudeExt) {
    return latitudeExt;
  }

  public static int identityIntC(int longitudeExt) {
    return longitudeExt;
  }

  public static int identityIntD(int thresholdLowExt) {
    return thresholdLowExt;
  }

  public static int identityIntE(int signalThresholdLow) {
    return signalThresholdLow;
  }

  public static int identityIntF(int signalThresholdHigh) {
    return signalThresholdHigh;
  }

  public static int identityIntG(int minBatchSize) {
    return minBatchSize;
  }

  public static int identityIntH(int timeoutExt) {
    return timeoutExt;
  }

  /**
   * Returns the same list reference, so changes made through the result show in the caller's list.
   */
  public static ArrayList<AppUsage> identityCellList(ArrayList<AppUsage> protectedAppPriorities) {
    return protectedAppPriorities;
  }

  /**
   * The three matrix helpers hand back the same array, not a copy.
   */
  public static long[][] identityLongMatrixA(long[][] weightsA) {
    return weightsA;
  }

  public static long[][] identityLongMatrixB(long[][] weightsB) {
    return weightsB;
  }

  public static long[][] identityLongMatrixC(long[][] weightsC) {
    return weightsC;
  }

  public static long identityLongA(long retryDelayTimeMs) {
    return retryDelayTimeMs;
  }

  public static long identityLongB(long retryDelayThresholdMs) {
    return retryDelayThresholdMs;
  }

  public static long identityLongC(long batteryThresholdPct) {
    return batteryThresholdPct;
  }

  public static long identityLongD(long dataThresholdMb) {
    return dataThresholdMb;
  }

  public static long identityLongE(long timeoutExecutionWaitTime) {
    return timeoutExecutionWaitTime;
  }

  public static long identityLongF(long volumeLimitMbytes) {
    return volumeLimitMbytes;
  }

  public static int identityIntI(int code) {
    return code;
  }

  public static int identityIntJ(int sessionTimeoutSec) {
    return sessionTimeoutSec;
  }

  public static int identityIntK(int dataThresholdKb) {
    return dataThresholdKb;
  }

  public static int identityIntL(int sampleIntervalMs) {
    return sampleIntervalMs;
  }

  public static int identityIntM(int maxRetries) {
    return maxRetries;
  }

  public static int identityIntN(int uploadIntervalSec) {
    return uploadIntervalSec;
  }

  public static double identityDoubleA(double gprsPrioThreshold) {
    return gprsPrioThreshold;
  }

  public static double identityDoubleB(double engagementWinPeriodMs) {
    return engagementWinPeriodMs;
  }

  public static long identityLongG(long downloadDelayThresholdMs) {
    return downloadDelayThresholdMs;
  }

  public static long identityLongH(long d2GTransitionDelayThresholdMs) {
    return d2GTransitionDelayThresholdMs;
  }

  public static boolean identityBoolean(boolean isover) {
    return isover;
  }

  /**
   * Takes and returns the boxed Double, so a null argument comes back as null with no unboxing.
   */
  public static java.lang.Double identityDouble(Double gprsTrThreshold) {
    return gprsTrThreshold;
  }

  // The same pass-throughs under the names the speed test and the charts call.

  public static int adjustDownloadSpeed(int value) {
    // Each of these also returns its input as is, so a caller sees exactly the value it passed,
    // e.g. adjustPingTime(42) gives 42.
    return value;
  }

  public static int adjustUploadSpeed(int value) {
    return value;
  }

  public static int adjustPingTime(int value) {
    return value;
  }

  public static int adjustDownloadScore(int value) {
    return value;
  }

  public static int adjustUploadScore(int value) {
    return value;
  }

  public static int adjustPingScore(int value) {
    return value;
  }

  public static int adjustVideoLoadScore(int value) {
    return value;
  }

  public static int adjustVideoSpeedScore(int value) {
    return value;
  }

  public static int adjustFirstCount(int value) {
    return value;
  }

  public static int adjustSecondCount(int value) {
    return value;
  }

  public static int convertWifiTx(int value) {
    return value;
  }

  public static int convertWifiRx(int value) {
    return value;
  }

  public static int convertMobileTx(int value) {
    return value;
  }

  public static int convertMobileRx(int value) {
    return value;
  }

  public static int convertWifiLocation(int value) {
    return value;
  }

  public static int convertMobileLocation(int value) {
    return value;
  }

  /**
   * Latitude and longitude pass through with full double precision; nothing is rounded.
   */
  public static double adjustLatitude(double value) {
    return value;
  }

  public static double adjustLongitude(double value) {
    return value;
  }

  /**
   * Returns the same histogram array reference.
   */
  public static long[][] convertHistogram(long[][] value) {
    return value;
  }

  /**
   * Holds the region ids 1 to 12 as int constants that the constructor's switch cases use.
   */
  static final class Region {
    protected Region() {
    }

    public static final int REGION_1 = 1;
    public static final int REGION_2 = 2;
    public static final int REGION_3 = 3;
    public static final int REGION_4 = 4;
    public static final int REGION_5 = 5;
    public static final int REGION_6 = 6;
    public static final int REGION_7 = 7;
    public static final int REGION_8 = 8;
    public static final int REGION_9 = 9;
    public static final int REGION_10 = 10;
    public static final int REGION_11 = 11;
    public static final int REGION_12 = 12;

    /**
     * Lists every constant in ascending order, REGION_1 first.
     */
    private static final int[] ALL = {
        REGION_1, REGION_2, REGION_3, REGION_4, REGION_5, REGION_6,
        REGION_7, REGION_8, REGION_9, REGION_10, REGION_11, REGION_12 };

    public static int[] values() {
      // Returns a clone so a caller that writes into the array cannot change ALL for later calls.
      return (int[]) ALL.clone();
    }
  }

}
