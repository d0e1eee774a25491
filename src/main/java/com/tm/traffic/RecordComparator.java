/*
 * Orders TrafficRecord objects by total, download or upload bytes, smallest first. It uses the
 * record getters, which count negative byte values as zero. The no-argument constructor selects
 * the total mode.
 */
package com.tm.traffic;

import java.util.Comparator;

public final class RecordComparator implements Comparator {
    public static int SORT_TOTAL = 0;
    public static int SORT_DOWNLOAD = 1;
    public static int SORT_UPLOAD = 2;
    private int sortMode = 0;

    public final int compare(Object o1, Object o2) {
        TrafficRecord record1 = (TrafficRecord) o1;
        TrafficRecord record2 = (TrafficRecord) o2;
        // Ascending order: totals 500 and 900 give -1, so 500 sorts before 900, the reverse of
        // AppUsageComparator.
        if (sortMode == SORT_TOTAL) {
            // sort by total traffic
            long total1 = record1.getDownloadBytes() + record1.getUploadBytes();
            long total2 = record2.getDownloadBytes() + record2.getUploadBytes();
            if (total1 > total2) {
                return 1;
            } else {
                if (total1 == total2) {
                    return 0;
                } else {
                    return -1;
                }
            }
        } else if (sortMode == SORT_DOWNLOAD) {
            // sort by download traffic
            long dl1 = record1.getDownloadBytes();
            long dl2 = record2.getDownloadBytes();
            if (dl1 > dl2) {
                return 1;
            } else {
                if (dl1 == dl2) {
                    return 0;
                } else {
                    return -1;
                }
            }
        } else if (sortMode == SORT_UPLOAD) {
            // sort by upload traffic
            long ul1 = record1.getUploadBytes();
            long ul2 = record2.getUploadBytes();
            if (ul1 > ul2) {
                return 1;
            } else {
                if (ul1 == ul2) {
                    return 0;
                } else {
                    return -1;
                }
            }
        }
        // With an unknown mode every pair compares equal, so a stable sort leaves the order
        // unchanged.
        return 0;
    }

    /**
     * Constructor
     */
    public RecordComparator() {
        sortMode = SORT_TOTAL;
    }

    /**
     * Constructor
     *
     * @param sortMode sort mode
     */
    @SuppressWarnings("WeakerAccess")
    public RecordComparator(final int sortMode) {
        this.sortMode = sortMode;
    }
}
