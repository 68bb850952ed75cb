/*
 * One frame of main memory: its index, the page it holds, a dirty flag and the task that reserved
 * it.
 */
package osp.filesys;

import osp.memory.PageEntry;

/**
 * A frame of main memory and the page it holds.
 */
public class IflFrame
{
	private final int id;
	private PageEntry page;
	private boolean dirty;
	public osp.tasks.Task reservedBy;

	public IflFrame(int id)
	{
		this.id = id;
	}

	public PageEntry getPage()
	{
		return page;
	}

	public void setPage(PageEntry page)
	{
		this.page = page;
	}

	/**
	 * The task whose page the frame holds, or null.
	 */
	public osp.tasks.Task getOwnerTask()
	{
		// Ownership follows the page held, not reservedBy.
		return page == null ? null : page.getTask();
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	@Override
	public String toString()
	{
		return "Frame(" + id + ")";
	}
}
