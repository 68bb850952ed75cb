package osp.util;

/**
 * A group of parameters does not add up to its total.
 */
public class SumException extends ConfigException
{
	public SumException(String section, String[] keys, double total)
	{
		// With section General and keys A and B, the message reads Parameters General.A +
		// General.B must add up to 100.0.
		super("Parameters " + section + "." + String.join(" + " + section + ".", keys)
				+ " must add up to " + total);
	}
}
