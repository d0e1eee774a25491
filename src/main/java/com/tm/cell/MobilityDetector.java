package com.tm.cell;

import com.tm.monitoring.CoreMediator;
import com.tm.util.CodecUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Mobility detection based on cell IDs observed over a 30-minute sliding window.
 * An interval is reported as potentially mobile if the number of unique cell IDs
 * observed in that interval reaches a threshold derived from the number of
 * merged intervals.
 */
public final class MobilityDetector
{
	private final String tag = "RO.Mob.Detector";
    /**
     * Represents a closed interval in which at least five (different) cell IDs
     * were observed.
     */
    private final class Interval
    {
        /**
         * Optional collection of timestamp-cell ID pairs that lie within this interval, including interval borders.
         */
        private TreeMap<Long,Integer> timestamps = null;
        /**
         * Cached count of unique cell IDs set by countUniqueCells; null until timestamps are
         * attached and the count has been taken.
         */
        private Integer cellId = null;
        /**
         * Optional lookup table, mapping each observed cell ID in this interval to the first timestamp in which it was observed.
         */
        private HashMap<Integer,Long> firstSeen = null;
        /**
         * Optional lookup table, mapping each observed cell ID in this interval to the last timestamp in which it was observed.
         */
        private HashMap<Integer,Long> lastSeen = null;
        /**
         * Medians, durations and probability below are cached on first use; null means not yet
         * computed.
         */
        private Double medianFirst = null;
        private Double medianLast = null;
        private ArrayList<Long> durationsFirst = null;
        private ArrayList<Long> durationsLast = null;
        private Double probability = null;
        /**
         * Lower bound of this interval.
         */
        private long lower;
        /**
         * Upper bound of this interval.
         */
        private long upper;
        /**
         * Number of merges that contributed to this interval.
         */
        private int mergeCount;

        /**
         * Constructs a new Interval object by setting both the lower and
         * upper bound and setting the merge count to 1 (one merge).
         *
         * @param lowerBound Lower bound of this interval.
         * @param upperBound Upper bound of this interval.
         */
        public Interval(final long lowerBound, final long upperBound)
        {
            this.lower = lowerBound;
            this.upper = upperBound;
            this.mergeCount = 1;
        }

        /**
         * Getter method which retrieves the lower bound of this interval.
         *
         * @return Lower bound of this interval.
         */
        public final long getLower()
        {
            return this.lower;
        }

        /**
         * Setter method which sets the lower bound of this interval.
         *
         * @param lowerBound Lower bound of this interval.
         */
        public final void setLower(final long lowerBound)
        {
            this.lower = lowerBound;
        }

        /**
         * Getter method which retrieves the upper bound of this interval.
         *
         * @return Upper bound of this interval.
         */
        public final long getUpper()
        {
            return this.upper;
        }

        /**
         * Setter method which sets the upper bound of this interval.
         *
         * @param upperBound Upper bound of this interval.
         */
        public final void setUpper(final long upperBound)
        {
            this.upper = upperBound;
        }

        /**
         * Returns the length (in ms) of this interval.
         *
         * @return Length (in ms) of this interval.
         */
        private long span()
        {
            return this.upper - this.lower;
        }

        /**
         * Getter method which retrieves the number of merges that contributed
         * to this interval.
         *
         * @return Number of merges that contributed to this interval.
         */
        public final int getMergeCount()
        {
            return this.mergeCount;
        }

        /**
         * Setter method setting the number of merges that contributed to this
         * interval.
         *
         * @param count Number of merges that contributed to this interval.
         */
        public final void setMergeCount(final int count)
        {
            this.mergeCount = count;
        }

        /**
         * Returns the timestamps mapped to a cell ID found within this window.
         *
         * @return Timestamps within and on borders of this interval, mapped to the current cell ID.
         */
        public final TreeMap<Long,Integer> getTimestamps()
        {
            return this.timestamps;
        }
        /**
         * Sets the timestamps mapped to a cell ID found within this window if it hasn't been done before. This also includes the upper interval boundary mapped to the cell ID provided as an argument.
         *
         * @param map A TreeMap containing all timestamps found in this interval, mapped to a cell ID.
         * @param nextCell ID of the cell encountered at the upper interval boundary.
         * @return Whether or not the timestamps have been (re)set.
         */
        public final boolean attachTimestamps(SortedMap<Long,Integer> map, Integer nextCell)
        {
            boolean valueSet = false;
            // Timestamps are attached only once; later calls keep the first copy and return false.
            if(map != null && this.timestamps == null)
            {
                this.timestamps = new TreeMap<Long,Integer>();
                // The incoming map comes from subMap, which excludes its upper key, so the upper
                // bound is put back explicitly below.
                for(Long l : map.keySet())
                    this.timestamps.put(l, map.get(l));
                // Add the cell ID of the final timestamp.
                this.timestamps.put(this.upper, nextCell);
                valueSet = true;
            }
            return valueSet;
        }

        /**
         * Returns a collection of cell IDs, mapped to the first timstamp they were observed.
         *
         * @return Collection of cell IDs, mapped to the first timestamp they were observed. Returns null if no timestamps are available in this interval.
         */
        public final HashMap<Integer,Long> firstSeenByCell()
        {
            if(this.firstSeen == null && this.timestamps != null)
            {
                this.firstSeen = new HashMap<Integer,Long>();
                // TreeMap iterates in ascending timestamp order and only the first put per cell is
                // kept, so each cell maps to its earliest timestamp.
                for(Long timestamp : this.timestamps.keySet())
                    if(this.firstSeen.containsKey(this.timestamps.get(timestamp)) == false)
                        this.firstSeen.put(this.timestamps.get(timestamp), timestamp);
            }
            return this.firstSeen;
        }

        /**
         * Returns a collection of cell IDs, mapped to the last timestamp they were observed.
         *
         * @return Collection of cell IDs, mapped to the last timestamp they were observed. Returns null if no timestamps are available in this interval.
         */
        public final HashMap<Integer,Long> lastSeenByCell()
        {
            if(this.lastSeen == null && this.timestamps != null)
            {
                this.lastSeen = new HashMap<Integer,Long>();
                // Later timestamps overwrite earlier ones, so each cell ends up mapped to its
                // latest timestamp.
                for(Long timestamp : this.timestamps.keySet())
                    this.lastSeen.put(this.timestamps.get(timestamp), timestamp);
            }
            return this.lastSeen;
        }

        /**
         * Returns the number of unique cell IDs observed within this interval.
         * @return Number of unique cell IDs observed within this interval.
         */
        public final Integer countUniqueCells()
        {
            // The count is the number of keys in lastSeen, so it stays null while no timestamps
            // are attached.
            if(this.cellId == null && this.lastSeenByCell() != null)
                this.cellId = this.lastSeen.size();
            return this.cellId;
        }

        /**
         * Returns the median duration of all first seen cell IDs or the median
         * duration of all last seen cell IDs in this interval. A duration is the
         * difference between the latest timestamp in the given map and the
         * timestamp of the associated cell ID (first or last seen).
         *
         * @param map Collection of timestamps in a certain part of the interval mapped to cell IDs.
         * @param function Specifies for which function (first seen i.e. 1 or last seen i.e. 2) we wish to determine the median.
         * @return The median of the duration of all cell IDs in the requested part of the interval.
         */
        private Double medianDuration(HashMap<Integer,Long> map, int function)
        {
            // Durations are measured back from the latest timestamp in the map. Example: times 0,
            // 60000 and 120000 give durations 120000, 60000 and 0, and the median is 60000.
            // Attached timestamps always include the upper bound, so the map is never empty and
            // Collections.max has an element.
            Double median = null;
            if(map != null)
            {
                int size = map.size();
                // Create a list containing all the timestamps associated with a certain cell ID.
                List<Long> list = new ArrayList<Long>(size);
                for(Integer i : map.keySet())
                {
                    Long cellSeen = map.get(i);
                    list.add(cellSeen);
                }
                // Determine the latest of these timestamps.
                Long max = Collections.max(list);
                // Create a list containing all the durations of all the cell IDs in a certain part (first or last) of the interval.
                size = map.size();
                // The list is stored before it is sorted, but it is the same object, so the stored
                // durations end up sorted as well.
                ArrayList<Long> durations = new ArrayList<Long>(size);
                for(Long timestamp : list)
                {
                    durations.add(max - timestamp);
                }
                // Keep the durations so that the calling function has access to them.
                if(function == 1)
                    this.durationsFirst = durations;
                if(function == 2)
                    this.durationsLast = durations;
                // Sort the durations in ascending order.
                Collections.sort(durations);
                // Calculate the median duration.
                size = durations.size();
                // For size 5 the middle index is 2. For size 4 the two middle values are at 1 and
                // 2, e.g. 0, 10, 30, 40 gives (10 + 30) / 2 = 20.
                int half = (int)size / 2;
                if(size % 2 == 1)
                {
                    // If the size of the list is odd, then we can just take that value in the middle.
                    median = new Double(durations.get(half).longValue());
                }
                else
                {
                    // If the size of the list is even, then we take the average between the two.
                    long left = durations.get(half - 1).longValue();
                    long right = durations.get(half).longValue();
                    median = new Double((double)(left + right) / 2.0d);
                }
            }
            return median;
        }

        /**
         * Returns the probability that the interval in question is associated to a
         * mobility event.
         * p = (p1 + p2 + p3) / 3
         *
         * @return Probability that the interval in question is associated to a mobility event.
         */
        public final double getProbability()
        {
            // Computed once and cached, so later calls return the first result.
            if(this.probability == null)
            {
                // Timestamps must be attached first; otherwise the median stays null and unboxing
                // it below throws.
                if(this.medianFirst == null || this.durationsFirst == null)
                    this.medianFirst = this.medianDuration(this.firstSeenByCell(), 1);
                if(this.medianLast == null || this.durationsLast == null)
                    this.medianLast = this.medianDuration(this.lastSeenByCell(), 2);
                // p1: Calculate the triangular membership function based on the median of both the last and the first duration.
                double p1 = this.triangularMembership(this.medianFirst.doubleValue());
                double p2 = this.triangularMembership(this.medianLast.doubleValue());
                // p3: Compares the summed first-seen and last-seen durations.
                long sumFirst = 0;
                if(this.durationsFirst != null)
                {
                    for(Long value : this.durationsFirst)
                        sumFirst += value;
                }
                long sumLast = 0;
                if(this.durationsLast != null)
                {
                    for(Long value : this.durationsLast)
                        sumLast += value;
                }
                double factor = 2.0d;
                double comparingFactor = 0.5d;
                // p3 is 0 whenever sumFirst is 0. Otherwise it is 1 - |sumFirst - sumLast| /
                // (sumFirst / 2), floored at 0. Example: sumFirst 100 and sumLast 80 give 1 - 20 /
                // 50 = 0.6.
                double result = (sumFirst / factor) * comparingFactor;
                if(result > 0)
                    result = Math.max(0.0d, 1.0d - (Math.abs(sumFirst - sumLast) / (sumFirst / factor)));
                // p1, p2 and p3 each lie in [0, 1], so their mean does too.
                this.probability = (p1 + p2 + result) / 3.0d;
            }
            return this.probability;
        }

        /**
         * Returns the triangular membership function of median value x in this interval.
         *
         * t1, t2, t3 and t4 are 10%, 25%, 75% and 90% of the length of this interval.
         *
         * @param x Median value in this interval.
         * @return The triangular membership function of median value x in this interval.
         */
        private double triangularMembership(double x)
        {
            double result = 0.0d;
            // Example: a span of 600000 ms gives t1 60000, t2 150000, t3 450000 and t4 540000.
            // Then x = 105000 gives (105000 - 60000) / 90000 = 0.5 on the rising edge, and x =
            // 495000 gives 0.5 on the falling edge. A zero span makes every branch false, so the
            // result is 0.
            double t1 = this.span() * 0.10d;
            double t2 = this.span() * 0.25d;
            double t3 = this.span() * 0.75d;
            double t4 = this.span() * 0.90d;
            if(t1 < x && x <= t2)
                result = 0.0d + ((1.0d / (t2 - t1)) * (x - t1));
            else if(t2 < x && x <= t3)
                result = 1.0d;
            else if(t3 <= x && x < t4)
                result = 0.0d - ((1.0d / (t4 - t3)) * (x - t3) - 1.0d);
            else
                result = 0.0d;
            return result;
        }
    }

    /**
     * Identification or key under which the mobility diagnostic
     * will be made available to event listeners.
     */
    private String key;

    /**
     * Standard constructor.
     *
     * @param key Identification/key under which the mobility diagnostic
     *            will be made available to event listeners.
     */
    public MobilityDetector(final String key)
    {
        this.key = key;
    }

    /**
     * Analyzes the cell IDs time series and reports its mobility.
     * If one or more time intervals were identified to contain mobility
     * event(s), the latter is/are reported as a result.
     *
     * @param timeSeries TreeMap containing the cell IDs as a time series.
     */
    public final void analyze(TreeMap<Long,Integer> timeSeries)
    {
        try
        {
            // A null series sends nothing.
            if(timeSeries != null)
            {
                // The various data collections, procedural variables and parameters (in milliseconds) used during this analysis.
                TreeMap<Long,Long> sortedList = new TreeMap<Long,Long>();
                TreeMap<Long,Integer> slidingWindow = new TreeMap<Long,Integer>();
                // The set is extended as entries arrive. It only has to be rebuilt from the window
                // after entries are removed, because removed entries may take their cell IDs with
                // them.
                HashSet<Integer> uniqueCellIds = new HashSet<Integer>(5);
                // Determine all intervals in which at least five times different cell IDs were observed.
                for(Long timestamp : timeSeries.keySet())
                {
                    // Add the current timestamp-cell ID pair to the sliding window.
                    slidingWindow.put(timestamp, timeSeries.get(timestamp));
                    uniqueCellIds.add(timeSeries.get(timestamp));
                    // The window limit is 30 * 60 * 1000 = 1800000 ms, which still fits in an int.
                    boolean update = false;
                    // If the length of the sliding window exceeds the set window threshold, discard the tuple at the beginning of the window.
                    // Keep shrinking the window until it spans at most 30 minutes again.
                    if(timestamp.longValue() - slidingWindow.firstKey().longValue() > 30 * 60 * 1000)
                        update = true;
                    // Discard the oldest entries while the window is too long.
                    while(timestamp - slidingWindow.firstKey() > 30 * 60 * 1000)
                    {
                            // The entry just added has a distance of 0 to itself, so the window is
                            // never emptied here.
                            Long timestampDiscarded = slidingWindow.firstKey();
                            slidingWindow.remove(timestampDiscarded);
                    }
                    // Count the number of different cell IDs within the current window.
                    if(update == true)
                        uniqueCellIds = MobilityDetector.uniqueCellIds(slidingWindow);
                    // In the current window, calculate the number of different cell IDs.
                    // If there are at least five different cell IDs, start shrinking the window from the beginning (i.e. ShrinkWindow-while-simulation loop).
                    if(uniqueCellIds.size() >= 5)
                    {
                        // Each removal lowers the distinct count by at most one, so the loop stops
                        // with four distinct IDs left. The window stays non-empty and lastKey
                        // below is the current timestamp. The interval runs from the last removed
                        // key, the start of the shortest tail holding five distinct IDs. Example:
                        // cells A to E at 0, 1, 2, 3 and 4 min give [0, 4 min].
                        Long min;
                        do
                        {
                            // Remove the oldest timestamp-cell ID pairs until the number of different cell IDs in the window drops below five.
                            min = slidingWindow.firstKey();
                            slidingWindow.remove(min);
                            uniqueCellIds = MobilityDetector.uniqueCellIds(slidingWindow);
                        }
                        while(uniqueCellIds.size() >= 5);
                        // Add the interval from the last removed timestamp to the last timestamp in the window to the list.
                        sortedList.put(min, slidingWindow.lastKey());
                    }
                }
                // Merge overlapping/adjacent intervals.
                TreeMap<Integer,Interval> intervals = this.mergeIntervals(sortedList);
                // Assign timestamp-cell ID pairs to objects of the Interval class.
                MobilityDetector.attachCells(intervals, timeSeries);
                // Verify whether the number of different cell IDs in each interval exceeds a noise dependent threshold. Only classify the 'busy' intervals as potentially mobile.
                MobilityDetector.filterIntervals(intervals);
                // Calculate for each motility interval the probability that it indeed corresponds to a real case of mobility.
                MobilityDetector.computeProbabilities(intervals);
                // Output format: mobC{lower,upper,percent|...}, with the probability rounded to a
                // whole percent, e.g. 0.634 becomes 63.
                StringBuilder serializedIntervals = new StringBuilder();
                // Final result: due to excessive mobility-ness, the following interval(s) have been selected.
                for(Integer key : intervals.keySet())
                {
                    long probability = Math.round(intervals.get(key).getProbability() * 100.0d);
                    serializedIntervals.append(CodecUtils.formatTimeWithOffset(intervals.get(key).getLower()) + "," + CodecUtils.formatTimeWithOffset(intervals.get(key).getUpper()) + "," + String.valueOf(probability) + "|");
                }
                // Nothing is sent when every interval was filtered out.
                if(serializedIntervals.length() > 0)
                {
                    String result = "mobC{" + serializedIntervals.toString() + "}";
                    if(result != null)
                        // Send the final result under the configured key.
                        CoreMediator.getInstance().sendMetadata(this.key, result);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends the analysis before sending, so no partial result is sent.
            CoreMediator.logError(e);
        }
    }

    /**
     * Identifies all unique cell IDs in the sliding window.
     *
     * @param slidingWindow A TreeMap representing the sliding window.
     * @return The unique cell IDs in the current sliding window.
     */
    private static HashSet<Integer> uniqueCellIds(TreeMap<Long,Integer> slidingWindow)
    {
        // Rebuilt in full from the window each time, in time linear in the window size.
        HashSet<Integer> uniqueCellIds = new HashSet<Integer>();
        for (Long timestamp : slidingWindow.keySet())
            uniqueCellIds.add(slidingWindow.get(timestamp));
        return uniqueCellIds;
    }

    /**
     * Merges the list of intervals in order to obtain a non-overlapping set of
     * intervals. For this, iterate over each element of the list of intervals
     * and identify the overlaps (only for adjacent or overlapping intervals). When
     * such an overlap exists, write to the map the merged interval and update the
     * indexing; otherwise continue with the next interval.
     *
     * @param pairs List of intervals in which at least five different cell
     *            IDs were observed.
     * @return Map of merged intervals by index.
     */
    private TreeMap<Integer,Interval> mergeIntervals(TreeMap<Long,Long> pairs)
    {
        // Set of merged intervals.
        TreeMap<Integer,Interval> sortedPairs = new TreeMap<Integer,Interval>();
        // For every previously calculated interval i.
        for(Long potentialIndex1 : pairs.keySet())
        {
            // Identify the lower index bound and upper index bound of this interval.
            Long potentialIndex2 = pairs.get(potentialIndex1);
            // Check if the interval needs to be merged.
            boolean merged = false;
            // The starts arrive in ascending order. A pair joins only the first existing interval
            // it overlaps or touches, and that interval's merge count grows by one. Existing
            // intervals are never merged with each other.
            int index = -1;
            Interval interval = null;
            // In the set of merged intervals, search every previously set pair of indices <Ts, Te>.
            for (Integer internalIndex : sortedPairs.keySet())
            {
                // If the interval needs to be merged with an existing interval we change the border of the respective existing interval and break from the internal loop.
                Interval existingIndices = sortedPairs.get(internalIndex);
                if((potentialIndex1 < existingIndices.getLower()) && (existingIndices.getUpper() < potentialIndex2))
                {
                    merged = true;
                    index = internalIndex;
                    existingIndices.setLower(potentialIndex1.longValue());
                    existingIndices.setUpper(potentialIndex2.longValue());
                    interval = existingIndices;
                    break;
                }
                // Set the merge flag to true for cases where the interval ends after the existing interval.
                if((existingIndices.getLower() < potentialIndex1) && (potentialIndex1 <= existingIndices.getUpper()) && (existingIndices.getUpper() < potentialIndex2))
                {
                    merged = true;
                    index = internalIndex;
                    existingIndices.setUpper(potentialIndex2.longValue());
                    interval = existingIndices;
                    break;
                }
                // Set the merge flag to true for cases where the interval starts before the existing interval but ends before the end of the existing interval.
                if((potentialIndex1 < existingIndices.getLower()) && (existingIndices.getLower() <= potentialIndex2) && (potentialIndex2 < existingIndices.getUpper()))
                {
                    merged = true;
                    index = internalIndex;
                    existingIndices.setLower(potentialIndex1.longValue());
                    interval = existingIndices;
                    break;
                }
                // Set the merge flag to true for cases where the interval is completely inside the existing interval.
                if((existingIndices.getLower() <= potentialIndex1) && (potentialIndex2 <= existingIndices.getUpper()))
                {
                    merged = true;
                    index = internalIndex;
                    interval = existingIndices;
                    break;
                }
            }
            // If the interval was merged into an existing interval, update the merge counter and update the existing indices.
            if(index >= 0)
            {
                if(interval != null)
                {
                    interval.setMergeCount(interval.getMergeCount() + 1);
                    sortedPairs.put(index, interval);
                }
            }
            else if(merged == false)
            {
                // We've iterated over all the known intervals and the interval is disjoint of all of them. Therefore, simply add it to the set.
                int internalIndex = sortedPairs.size();
                // New indices equal the current size; nothing is removed here, so indices stay
                // contiguous from 0.
                sortedPairs.put(internalIndex, new Interval(potentialIndex1.longValue(), potentialIndex2.longValue()));
            }
        }
        // Return the final merged intervals set.
        return sortedPairs;
    }

    /**
     * For each Interval within the interval collection (i.e. filtered and
     * merged intervals), assign the pertinent timestamp-cell ID pairs.
     *
     * @param mergedIntervals Filtered and merged intervals to which we try to assign timestamped cell IDs.
     * @param timeSeries TreeMap containing all individually timestamped cell IDs.
     */
    private static void attachCells(TreeMap<Integer,Interval> mergedIntervals, TreeMap<Long,Integer> timeSeries)
    {
        for(Integer index : mergedIntervals.keySet())
        {
            Interval mergedInterval = mergedIntervals.get(index);
            Long timestamp = mergedInterval.getUpper();
            // subMap covers [lower, upper); the cell at the upper bound is looked up separately
            // and added by attachTimestamps.
            mergedInterval.attachTimestamps(timeSeries.subMap(mergedInterval.getLower(), timestamp), timeSeries.get(timestamp));
            // Putting back an existing key is not a structural change, so it does not break the
            // keySet iteration.
            mergedIntervals.put(index, mergedInterval);
        }
    }

    /**
     * Discards all intervals that have an number of different cell IDs that is
     * lower than a 'noise sensitive threshold'.
     *
     * @param intervals Intervals to be filtered based on the number of different cell IDs observed therein.
     */
    private static void filterIntervals(TreeMap<Integer,Interval> intervals)
    {
        if(intervals != null)
        {
            // Removal is deferred until after the loop, because removing during keySet iteration
            // would throw ConcurrentModificationException. Afterwards the indices may have gaps.
            List<Integer> brokenIntervals = new ArrayList<Integer>();
            for(Integer index : intervals.keySet())
            {
                // Noise-dependent threshold on the number of unique cell IDs, growing with the number of merges.
                int m = intervals.get(index).getMergeCount();
                // beta = round(4/7 * (m - 2) + 6). For example, m = 1 gives 5, m = 2 gives 6, m =
                // 5 gives 8 and m = 9 gives 10.
                long beta = Math.round(4.0d / 7.0d * ((double)m - 2.0d) + 6.0d);
                // Unboxing needs the timestamps to be attached first; otherwise the count is null
                // and this line throws.
                int uniqueCellIds = intervals.get(index).countUniqueCells();
                // Find indices of those intervals for which the number of different cell IDs is lower as a noise sensitive threshold.
                if(uniqueCellIds < beta)
                    brokenIntervals.add(index);
            }
            // Remove the intervals of low mobility.
            for(Integer index : brokenIntervals)
                if(intervals.containsKey(index))
                    intervals.remove(index);
        }
    }

    /**
     * For each Interval determine the probability that corresponds to a real
     * case of mobility.
     *
     * @param intervals Intervals to be filtered based on the number of different cell IDs observed therein.
     */
    private static void computeProbabilities(TreeMap<Integer,Interval> intervals)
    {
        if(intervals != null)
        {
            // This fills each cached probability, so the output loop only reads stored values.
            for(Integer index : intervals.keySet())
                intervals.get(index).getProbability();
        }
    }
}
