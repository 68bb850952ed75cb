/*
 * Pairs a page number with its task, so a frame holding the entry can name the task that owns it.
 */
package osp.memory;

/**
 * A page of a task.
 */
public class PageEntry
{
	private final int id;
	private final osp.tasks.Task task;

	public PageEntry(int id, osp.tasks.Task task)
	{
		this.id = id;
		this.task = task;
	}

	public int getID()
	{
		return id;
	}

	public osp.tasks.Task getTask()
	{
		return task;
	}

	@Override
	public String toString()
	{
		return "Page(" + id + "/" + task.getId() + ")";
	}
}
