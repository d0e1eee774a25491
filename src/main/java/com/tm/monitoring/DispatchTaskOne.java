package com.tm.monitoring;

final class DispatchTaskOne implements Runnable
{
	final CoreMediator mediator;
	final long time;

	DispatchTaskOne(CoreMediator mediator, long t)
	{
		this.mediator = mediator;
		this.time = t;
	}

	public final void run()
	{
		mediator.requestTaskUpdate(time);
	}
}
