/*
 * Builds all of a task's pages once, at construction, so each entry's id equals its index and
 * every entry refers back to the same task.
 */
package osp.memory;

/**
 * The page table of a task: 2^pageAddressBits pages, page i with id i.
 */
public class PageTable
{
	public PageEntry[] pages;
	private final osp.tasks.Task task;

	public PageTable(osp.tasks.Task task)
	{
		this.task = task;
		// With 3 page address bits the table holds 1 << 3 = 8 pages.
		pages = new PageEntry[1 << Kernel.getPageAddressBits()];
		for (int i = 0; i < pages.length; i++)
		{
			pages[i] = new PageEntry(i, task);
		}
	}

	public osp.tasks.Task getTask()
	{
		return task;
	}

	@Override
	public String toString()
	{
		return "PageTable(" + task.getId() + ")";
	}
}
