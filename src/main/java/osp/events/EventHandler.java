/*
 * Declares the single callback that the clock and the event generators invoke.
 */
package osp.events;

/**
 * Something the clock calls. Every handler ends by unlocking the engine lock, or hands the
 * lock to a real thread that unlocks it.
 */
public interface EventHandler
{
	void handleEvent();
}
