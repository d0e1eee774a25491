package com.tm.qos;

/** RIL counters for call-related events */
public final class CallCounters
{
	/**
	 * The counters are package-private so code in this package can increment them; the getters
	 * only read them.
	 */
	int	alertCount;
	int	connectCount;
	int	disconnectCount;
	int	failCount;

	/** @return the RIL connected event count */
	public final int getConnectCount()
	{
		return connectCount;
	}

	/** @return the RIL alerting event count */
	public final int getAlertCount()
	{
		return alertCount;
	}

	/** @return the RIL disconnect event count */
	public final int getDisconnectCount()
	{
		return disconnectCount;
	}

	/** @return the RIL failed event count */
	public final int getFailCount()
	{
		return failCount;
	}
}
