/*
 * Reads per-interface byte counters from sysfs and dumps the system traffic counters into a
 * bracketed text record. getRxBytes and getTxBytes read a single-number file under /sys/class/net,
 * falling back to 0 on any failure. appendTrafficStats adds the SDK totals and every line of
 * /proc/net/dev to the caller's StringBuilder.
 */
package com.tm.netstats;

import android.net.TrafficStats;

import com.tm.monitoring.CoreMediator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public abstract class NetworkStats {
    public static long getRxBytes(String interfaceName) {
        return readRxBytes(interfaceName);
    }//getRxBytes

    public static long getTxBytes(String interfaceName) {
        return readTxBytes(interfaceName);
    }//getTxBytes

    private static long readRxBytes(final String interfaceName) {
        long result = 0;
        try {
            final File file = new File("/sys/class/net/" + interfaceName + "/statistics/rx_bytes");
            // A missing file, e.g. for an unknown interface name, gives 0 without logging; a read
            // or parse failure also gives 0 but is logged.
            if (file.exists()) {
                result = Long.parseLong(readFile(file));
            }//if
        } catch (Exception e) {
            CoreMediator.logError(e);
        }//catch

        return result;
    }//readRxBytes

    private static long readTxBytes(final String interfaceName) {
        long result = 0;

        try {
            final File file = new File("/sys/class/net/" + interfaceName + "/statistics/tx_bytes");
            if (file.exists()) {
                result = Long.parseLong(readFile(file));
            }//if
        } catch (Exception e) {
            CoreMediator.logError(e);
        }//catch

        return result;
    }//readTxBytes

    /**
     * Joins the lines with the platform line separator and returns whatever was read before an
     * error, possibly an empty string, which then fails Long.parseLong in the callers.
     */
    private static String readFile(File file) {
        final StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            boolean first = true;
            String line;
            while ((line = br.readLine()) != null) {
                if (!first) {
                    text.append(System.getProperty("line.separator"));
                } else {
                    first = false;
                }//else
                text.append(line);
            }//while
        } catch (Exception e) {
            CoreMediator.logError(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }//if

            } catch (Exception e) {
                CoreMediator.logError(e);
            }//catch
        }//finally
        return text.toString();
    }//readFile

    public static void appendTrafficStats(StringBuilder s) {
        String line = null;
        BufferedReader reader = null;
        // The output shape is tcproc{sdkt{totalRx#totalTx}sdkm{mobileRx#mobileTx} followed by one
        // entry per /proc/net/dev line}, and the closing brace is added even after an error.
        s.append("tcproc{");
        try {
            int counter = 0;
            s.append("sdkt{" + TrafficStats.getTotalRxBytes() + "#" + TrafficStats.getTotalTxBytes() + "}");
            s.append("sdkm{" + TrafficStats.getMobileRxBytes() + "#" + TrafficStats.getMobileTxBytes() + "}");
            reader = new BufferedReader(new FileReader("/proc/net/dev"));

            // the first two lines of /proc/net/dev are headers
            while ((line = reader.readLine()) != null) {
                // Header lines are copied verbatim as lnp0 and lnp1.
                if (counter < 2) {
                    s.append("lnp" + counter + "{" + line + "}");
                } else {
                    int p = line.indexOf(":");
                    if (p > 0) {
                        String interfaceName = line.substring(0, p).trim();
                        // Example: "wlan0: 100 2 0" becomes ln2{100#2#0#wlan0}, because whitespace
                        // runs turn into # and the interface name is appended last.
                        String values = line.substring(p + 1).trim().replaceAll("\\s+", "#") + "#" + interfaceName;
                        s.append("ln" + counter + "{" + values + "}");
                    } else {
                        // A line with no colon, or with one at position 0, is kept raw under lne.
                        s.append("lne" + counter + "{" + line + "}");
                    }
                }
                counter++;
            }
        } catch (Exception e) {
            CoreMediator.logError(e);
            // line still holds the last line read, so the record shows where parsing stopped,
            // followed by the exception text.
            if (line != null) {
                s.append("exl{" + line + "}");
            }
            s.append("exm{" + e.toString() + "}");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    CoreMediator.logError(e);
                }
            }
        }
        s.append("}");
    }//appendTrafficStats
}//NetworkStats
