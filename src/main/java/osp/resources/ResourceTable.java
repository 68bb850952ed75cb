/*
 * Holds the resources in a static array: build sets its size and init then fills every slot, so
 * getResource returns null for a slot until init has run after build.
 */
package osp.resources;

/**
 * The resources of the simulation, each with 1..Resources.MaxResourceInstance instances.
 */
public class ResourceTable
{
	private static ResourceType[] resources = new ResourceType[0];

	public static void build(int size)
	{
		resources = new ResourceType[size];
	}

	public static void init()
	{
		for (int i = 0; i < resources.length; i++)
		{
			// Each total is drawn uniformly from 1 to maxResourceInstance, for example 1..3 when
			// that is 3.
			resources[i] = new ResourceType(
					osp.util.Config.random.nextInt(ResourceType.maxResourceInstance, 1));
		}
	}

	public static int count()
	{
		return resources.length;
	}

	public static ResourceType getResource(int i)
	{
		return resources[i];
	}
}
