/*
 * Adds a bounded draw to java.util.Random.
 */
package osp.util;

/**
 * The simulation's random numbers, seeded from General.RandomSeed.
 */
public class Random extends java.util.Random
{
	public Random(long seed)
	{
		super(seed);
	}

	/**
	 * A uniform draw from min to max, both included.
	 */
	public int nextInt(int max, int min)
	{
		// max comes first: nextInt(4, 2) is 2 + nextInt(3), which is one of 2, 3 or 4.
		return min + nextInt(max - min + 1);
	}
}
