package osp.filesys;

/** Event that makes the current thread request a random number of
* units of a randomly chosen resource.
**/
class AcquireResourceEvent extends osp.util.Config implements osp.events.EventHandler {

	public void handleEvent() {
		osp.threads.Thread currentThread = null;

		// With no machine, CPU or current thread, the NullPointerException is swallowed and no
		// request is made. The engine lock is still released.
		try {
			currentThread =
				osp.memory.Kernel.getPTBR().getTask().getCurrentThread();
		} catch (NullPointerException ex) {
			// no current thread -- fall through
		}

		if (currentThread != null) {
			// choose a resource
			int numResource = osp.resources.ResourceTable.count();
			osp.resources.ResourceType rs = osp.resources.ResourceTable.getResource(
											  osp.util.Config.random.nextInt(numResource-1, 0));

			int numOfUnits = rs.getTotal();
			// The claim is 1 + ceil(0.7 * r): for 10 units and r = 9 that is 1 + ceil(6.3) = 8. It
			// is kept at 1 or more.
			int maxClaim = 1 + (int)Math.ceil(0.7 *
											  osp.util.Config.random.nextInt(numOfUnits -1, 0));

			if (maxClaim > numOfUnits) {
				maxClaim = numOfUnits - 1;
			}
			if (maxClaim <= 0) {maxClaim = 1;}

			int quantity;
			// A thread with a suspended request keeps its non-zero claim, and the quantity is
			// drawn within that claim. Only a missing or zero claim is replaced.
			if (!Resource.suspendedRrbs.containsKey(currentThread)) {
				((Resource) rs).setMaxClaim(currentThread,
											maxClaim);
				quantity = osp.util.Config.random.nextInt(
					maxClaim - 1, 0) + 1;
			} else if (rs.getMaxClaim(currentThread) == 0) {
				// set the claim again only if the current claim is zero
				((Resource) rs).setMaxClaim(
					currentThread, maxClaim);
				quantity = osp.util.Config.random.nextInt(
					maxClaim - 1, 0) + 1;
			} else {
				quantity = osp.util.Config.random.nextInt(
					rs.getMaxClaim(currentThread) - 1, 0) + 1;
			}

			if (quantity <= 0) {quantity = 1;}

			if (quantity > rs.getMaxClaim(currentThread)) {
				osp.util.Log.error("osp.IFLModules.ResourceCB",
						   "request(" + currentThread + "," + rs + "," +
						   quantity + ") exceed the maxClaim(" +
						   rs.getMaxClaim(currentThread) + ")");
				quantity = rs.getMaxClaim(currentThread);
			}

			osp.util.Log.info(this, "Acquire Resource Event occurs");
			rs.acquire(quantity);
		}

		clock.engineLock.unlock();
	}

	public double getTimeDelta(
		osp.events.EventInfo e, long quantum, String name)
	{
		return 0.0;
	}

	public void onEventStart(
		osp.events.EventInfo e, long quantum, String name) {}
	public int onEventEnd(
		osp.events.EventInfo e, long quantum, String name) {
		return 0;
	}
}
