/*
 * Turns raw ping text into numbers. parsePingOutput pulls min, average, max and mdev from the
 * summary line into a PingResult, and parseAverageTime averages the per-reply time= values. Both
 * rely on plain string searches.
 */
package com.tm.speedtest;

import java.util.Arrays;

public final class PingParser {

    public static PingResult parsePingOutput(String rawOutput, String host, int errorCode, String errorMessage) {
        PingResult result = new PingResult();
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;
        // rawOutput and host are never null in the result. The given error code and message pass
        // through unless parsing fails.
        result.rawOutput = rawOutput == null ? "" : rawOutput;
        result.host = host == null ? "" : host;

        if (rawOutput != null && rawOutput.length() != 0) {
            // Example: for "... --- ... min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", statsStart
            // moves just past " = " and statsEnd to the next space, leaving "10.1/12.3/15.0/1.2".
            // The " = " search starts at 0, not at "---".
            int statsStart = rawOutput.indexOf("---");
            if (statsStart > 0) {
                statsStart = rawOutput.indexOf(" = ");
            }
            if (statsStart > 0) {
                statsStart += 3;
            }
            int statsEnd = rawOutput.indexOf(" ", statsStart);
            if (statsStart > 0 && statsEnd > statsStart) {
                String[] parts = rawOutput.substring(statsStart, statsEnd).split("/");
                // Any other field count leaves all four times at 0.0 and sets no error.
                if (parts != null && parts.length == 4) {
                    try {
                        result.minTime = Double.parseDouble(parts[0]);
                        result.avgTime = Double.parseDouble(parts[1]);
                        result.maxTime = Double.parseDouble(parts[2]);
                        result.mdevTime = Double.parseDouble(parts[3]);
                    } catch (Exception e) {
                        result.errorCode = 506;
                        result.errorMessage = "Can not parse ping values";
                    }
                }
            }
        } else {
            result.errorCode = 506;
            result.errorMessage = "Invalid ping response";
        }
        return result;
    }

    public static double parseAverageTime(String rawOutput) {
        double result = 0.0;
        if (rawOutput != null && rawOutput.length() != 0) {
            // Only the first five time= values are kept. An unparsable value stays 0.0 but still
            // counts toward the five.
            double[] times = new double[5];
            int totalLen = rawOutput.length();
            int pos = 0;
            int countFound = 0;
            int timePos = rawOutput.indexOf("time=", pos);
            int msPos = rawOutput.indexOf("ms", timePos);

            while (timePos > 0 && msPos > timePos && msPos < totalLen) {
                pos = timePos + "time=".length();
                if (msPos > pos) {
                    String timeStr = rawOutput.substring(pos, msPos);
                    if (countFound >= 0 && countFound < 5) {
                        try {
                            times[countFound] = Double.parseDouble(timeStr.trim());
                        } catch (Exception ignored) {
                        }
                        countFound++;
                    }
                }
                timePos = rawOutput.indexOf("time=", pos);
                msPos = rawOutput.indexOf("ms", timePos);
            }

            // With exactly five values, the three smallest are averaged and truncated to a whole
            // number. For example, 10, 11, 12, 30 and 40 give 11.0. Any other count returns 0.0.
            if (countFound == 5) {
                Arrays.sort(times);
                double sum = 0.0;
                for (int i = 0; i < 3; i++) {
                    sum += times[i];
                }
                result = (int) (sum / 3.0);
            }
        }
        return result;
    }
}
