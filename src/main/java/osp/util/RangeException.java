package osp.util;

/**
 * A parameter lies outside its range.
 */
public class RangeException extends ConfigException
{
	public RangeException(String section, String key, int lo, int hi)
	{
		// For lo 1 and hi 10 the message ends with must lie within 1..10.
		super("Parameter " + section + "." + key + " must lie within " + lo + ".." + hi);
	}
}
