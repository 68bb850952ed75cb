/*
 * Signals a bad configuration: the two-argument form names the Section.Key, and subclasses pass
 * their own message.
 */
package osp.util;

/**
 * A parameter of the parameter file is missing, unparsable or inconsistent with another.
 */
public class ConfigException extends Exception
{
	public ConfigException(String section, String key)
	{
		this("Parameter " + section + "." + key + " is missing or inconsistent");
	}

	protected ConfigException(String message)
	{
		super(message);
	}
}
