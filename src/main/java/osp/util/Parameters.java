/*
 * Reads typed values from a loaded properties file whose keys join section and key with a dot,
 * such as General.RandomSeed.
 */
package osp.util;

import java.util.Properties;

/**
 * The parameter file: Java properties named Section.Key.
 */
public class Parameters extends Properties
{
	public String getString(String section, String key) throws ConfigException
	{
		String value = getProperty(section + "." + key);
		if (value == null)
		{
			throw new ConfigException(section, key);
		}
		// Values are trimmed, so spaces around a number do not break parsing.
		return value.trim();
	}

	public int getInt(String section, String key) throws ConfigException
	{
		try
		{
			return Integer.parseInt(getString(section, key));
		}
		catch (NumberFormatException e)
		{
			// An unparsable number raises the same ConfigException as a missing key.
			throw new ConfigException(section, key);
		}
	}

	public double getDouble(String section, String key) throws ConfigException
	{
		try
		{
			return Double.parseDouble(getString(section, key));
		}
		catch (NumberFormatException e)
		{
			throw new ConfigException(section, key);
		}
	}
}
