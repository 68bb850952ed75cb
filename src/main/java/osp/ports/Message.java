/*
 * Carries only a byte length, which the port code adds to and subtracts from its count of used
 * buffer bytes.
 */
package osp.ports;

/**
 * A message of a given length in bytes.
 */
public class Message
{
	private final int length;

	public Message(int length)
	{
		this.length = length;
	}

	public int getLength()
	{
		return length;
	}

	@Override
	public String toString()
	{
		return "Message(" + length + ")";
	}
}
