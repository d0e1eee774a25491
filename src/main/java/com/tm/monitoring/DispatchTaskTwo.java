package com.tm.monitoring;

final class DispatchTaskTwo implements Runnable
{
	final CoreMediator mediator;
	final long time;

	DispatchTaskTwo(CoreMediator mediator, long t)
	{
		this.mediator = mediator;
		this.time = t;
	}

	public final void run()
	{
		mediator.requestConfigUpdate(time);
	}
}
