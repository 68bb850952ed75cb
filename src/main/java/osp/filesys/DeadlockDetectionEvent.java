/*
 * A generator whose only handler runs deadlock detection and recovery.
 */
package osp.filesys;

/**
 * Runs deadlock detection and recovery every detection interval.
 */
class DeadlockDetectionEvent extends osp.events.EventGenerator
{
	DeadlockDetectionEvent(long interval)
	{
		super(interval);
		add(() -> {
			Resource.detectAndRecoverDeadlock();
			// Releases the lock that the generator passed in.
			osp.util.Config.clock.engineLock.unlock();
		}, "Deadlock Detection Callback");
	}
}
