/*
 * An immutable record tying a page and a region of a swap file to the thread that has the transfer
 * pending.
 */
package osp.filesys;

/**
 * A page transfer that a real thread has pending.
 */
class ScheduledEvent
{
	final osp.memory.PageEntry page;
	final osp.files.OpenFile swapFile;
	final osp.threads.Thread thread;
	final int offset;
	final int length;
	final int operation;

	ScheduledEvent(osp.memory.PageEntry page, osp.files.OpenFile swapFile, osp.threads.Thread thread,
			int offset, int length, int operation)
	{
		this.page = page;
		this.swapFile = swapFile;
		this.thread = thread;
		this.offset = offset;
		this.length = length;
		this.operation = operation;
	}
}
