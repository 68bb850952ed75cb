/*
 * Wraps a mutable double so holders share one value: a change made through set or increment is
 * seen by every holder, as the ThresholdEvent check in EngineTest relies on.
 */
package osp.util;

/**
 * A double value that the statistics and thresholds of the simulation share.
 */
public class Counter
{
	private double value;

	public Counter(double value)
	{
		this.value = value;
	}

	public double get()
	{
		return value;
	}

	public void set(double value)
	{
		this.value = value;
	}

	public void increment()
	{
		value++;
	}

	public void decrement()
	{
		value--;
	}
}
