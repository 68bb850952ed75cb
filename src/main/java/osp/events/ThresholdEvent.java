/*
 * A generator gated by three counters, which are read fresh each time it fires.
 */
package osp.events;

import osp.util.Config;
import osp.util.Counter;

/**
 * A generator checked every event interval that fires only while low <= value < high.
 */
public class ThresholdEvent extends EventGenerator
{
	private final Counter high;
	private final Counter low;
	private final Counter value;

	public ThresholdEvent(Counter high, Counter low, Counter value)
	{
		super(Config.eventInterval);
		this.high = high;
		this.low = low;
		this.value = value;
	}

	@Override
	protected boolean ready()
	{
		// With low 2 and high 5, a value of 4 fires and a value of 5 does not.
		return low.get() <= value.get() && value.get() < high.get();
	}
}
