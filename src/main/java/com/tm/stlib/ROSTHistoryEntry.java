/*
 * Holds one stored speed test result, plus two flags that the code only stores and flips.
 * compareBy provides the orderings that ROSTEntryComparator uses, and getPingMin merges the ICMP
 * and HTTP minima into the single value that the ping ordering reads.
 */
package com.tm.stlib;

public class ROSTHistoryEntry{

	private int speedDownlink;
	private int speedUplink;
	private double icmpPingMin;
	private double httpPingMin;
	private double longitude;
	private double latitude;
	private boolean checked;

	private boolean expanded = false;

	private String network = "";;
	/**
	 * Defaults to the creation time in epoch milliseconds unless setTime replaces it.
	 */
	private long time = System.currentTimeMillis();
	private String networkDetail = "";

	public int getSpeedDownlink() {
		return speedDownlink;
	}

	public void setSpeedDownlink(int speedDownlink) {
		this.speedDownlink = speedDownlink;
	}

	public int getSpeedUplink() {
		return speedUplink;
	}

	public void setSpeedUplink(int speedUplink) {
		this.speedUplink = speedUplink;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getNetworkDetail() {
		return networkDetail;
	}

	public void setNetworkDetail(String networkDetail) {
		this.networkDetail = networkDetail;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setCheckState(boolean checkState) {
		this.checked = checkState;
	}

	public void toogle() {
		this.expanded = !this.expanded;
	}

    /**
     * Returns -1 when this entry's key is larger, so sorting puts larger keys first: newest time,
     * fastest speed, and mobile ahead of wlan. Any other criterion gives 0.
     */
    protected final int compareBy(ROSTHistoryEntry other, int criterion) {
		long a = 0, b = 0;

		if (ROSTEntryComparator.ORDER_BY_NETWORK == criterion) {
			final String[] networks = new String[] { "wlan", "mobile" }; // network index: wlan 0, mobile 1
			a = 0;
			b = 0;
			for (int i = 0; i < networks.length; i++) {
				// A network matching neither name keeps index 0 and so ties with wlan.
				if (this.network.equals(networks[i])) {
					a = i;
				}
				if (other.network.equals(networks[i])) {
					b = i;
				}
			}
		} else if (criterion == ROSTEntryComparator.ORDER_BY_DATE) {
			a = this.time;
			b = other.time;
		} else if (ROSTEntryComparator.ORDER_BY_DOWNLOAD == criterion) {
			a = this.speedDownlink;
			b = other.speedDownlink;
		} else if (ROSTEntryComparator.ORDER_BY_UPLOAD == criterion) {
			a = this.speedUplink;
			b = other.speedUplink;
		} else if (ROSTEntryComparator.ORDER_BY_PING == criterion) {
			// reversed so that the lower ping comes first
			b = (long) this.getPingMin();
			// Pings are truncated to whole units, so 12.1 and 12.9 tie.
			a = (long) other.getPingMin();
		} else
			return 0;

		return (a > b) ? -1 : ((a == b) ? 0 : 1);
	}

	public void setICMPPingMin(double pingValue) {
		this.icmpPingMin = pingValue;
	}

	public void setHttpPingMin(double pingValue) {

		this.httpPingMin = pingValue;

	}

	public double getICMPPingMin() {
		return icmpPingMin;
	}

	public double getHttpPingMin() {
		return httpPingMin;

	}

	/**
	 * Takes the smaller minimum when both are positive, otherwise the positive one, else 0.0. For
	 * example, ICMP 20.5 and HTTP 0 give 20.5.
	 */
	public double getPingMin() {

		double pingResult = 0.0f;
		if (icmpPingMin > 0.0 && httpPingMin > 0.0) {
			pingResult = Math.min(icmpPingMin, httpPingMin);
		} else if (icmpPingMin > 0.0) {
			pingResult = icmpPingMin;
		} else if (httpPingMin > 0.0) {
			pingResult = httpPingMin;
		}

		return pingResult;
	}

	/**
	 * True when the ICMP minimum is positive and no larger than the HTTP one, or when the HTTP one
	 * is not positive. A tie at 15 counts as ICMP, and both zero give false.
	 */
	public boolean isPingMinICMPPing() {
		boolean isMinimalIcmp = true;
		if (icmpPingMin > 0.0 && httpPingMin > 0.0) {
			if (icmpPingMin != Math.min(icmpPingMin, httpPingMin)) {
				isMinimalIcmp = false;
			}
		} else if (!(icmpPingMin > 0.0)) {
			isMinimalIcmp = false;
		}
		return isMinimalIcmp;
	}

}
