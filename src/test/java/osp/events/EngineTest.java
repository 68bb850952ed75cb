/*
 * Checks the event engine on the shared Config.clock: the order of inserted events, generators,
 * threshold events, the percentage distributor, handing the lock to a real thread, and the bounded
 * random draw. Each handler releases clock.engineLock when done, and runFor releases it after the
 * run. The tests share the clock, so each one advances it from its current time.
 */
package osp.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import osp.util.Config;
import osp.util.Counter;

class EngineTest
{
	static final Clock clock = Config.clock;

	@BeforeAll
	static void setUp()
	{
		Config.eventInterval = 10;
	}

	static void runFor(long length)
	{
		clock.run(clock.getTime() + length);
		// Releases engineLock once run returns, just as each handler does after its work.
		clock.engineLock.unlock();
	}

	static EventHandler record(List<String> order, String name)
	{
		return () -> {
			order.add(name);
			clock.engineLock.unlock();
		};
	}

	@Test
	void eventsRunInTimeOrderAndAtTheSameTimeInInsertionOrder()
	{
		List<String> order = new ArrayList<>();
		// Inserted out of order at times 20, 10 and 10, they must run as first, second, late.
		clock.insertEvent(record(order, "late"), "late", 20);
		clock.insertEvent(record(order, "first"), "first", 10);
		clock.insertEvent(record(order, "second"), "second", 10);
		runFor(20);
		assertEquals(List.of("first", "second", "late"), order);
	}

	@Test
	void generatorFiresOncePerIntervalAndPassesToEachHandler()
	{
		List<String> order = new ArrayList<>();
		EventGenerator generator = new EventGenerator(5);
		generator.add(record(order, "a"), "a");
		generator.add(record(order, "b"), "b");
		clock.addEvent(generator, "generator");
		runFor(50);
		// An interval of 5 over 50 time units gives 10 firings of two handlers, 20 entries in all,
		// and each firing calls a before b.
		assertEquals(20, order.size());
		assertEquals(List.of("a", "b"), order.subList(18, 20));
	}

	@Test
	void thresholdEventFiresOnlyWhileLowAtMostValueBelowHigh()
	{
		List<String> order = new ArrayList<>();
		Counter value = new Counter(0);
		// The arguments are high 3, low 1 and the watched value, so it fires only while 1 <= value
		// < 3.
		ThresholdEvent event = new ThresholdEvent(new Counter(3), new Counter(1), value);
		event.add(record(order, "fired"), "fired");
		clock.addEvent(event, "threshold");
		runFor(30);
		assertEquals(0, order.size());
		value.set(2);
		runFor(30);
		// Value 2 lies in range, giving three firings in 30 units with eventInterval set to 10.
		assertEquals(3, order.size());
		value.set(3);
		runFor(30);
		// Value 3 equals high, so nothing more fires.
		assertEquals(3, order.size());
	}

	@Test
	void distributorChoosesHandlersInProportionToTheirPercentages()
	{
		Config.random.setSeed(1);
		List<String> order = new ArrayList<>();
		EventDistributor distributor = new EventDistributor();
		distributor.add(20, record(order, "a"), "a");
		// A 0 percent handler is never chosen, so a and b together account for all 10000 calls.
		distributor.add(0, record(order, "never"), "never");
		distributor.add(80, record(order, "b"), "b");
		for (int i = 0; i < 10000; i++)
		{
			distributor.handleEvent();
		}
		int a = Collections.frequency(order, "a");
		// The expected share of a is 2000, and the seeded draw must land within 10 percent of it.
		assertTrue(a > 1800 && a < 2200, "share of a: " + a);
		assertEquals(10000, a + Collections.frequency(order, "b"));
	}

	@Test
	void clockWaitsForTheLockThatARealThreadHolds()
	{
		List<String> order = Collections.synchronizedList(new ArrayList<>());
		clock.insertEvent(() -> {
			java.lang.Thread real = new java.lang.Thread(() -> {
				try
				{
					java.lang.Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
				}
				order.add("real thread");
				clock.engineLock.unlock();
			});
			// The handler passes the lock to the real thread, which unlocks only after sleeping,
			// so the next event at the same time has to wait.
			clock.engineLock.attach(real);
			real.start();
		}, "hand-off", 1);
		clock.insertEvent(record(order, "next event"), "next", 1);
		runFor(1);
		assertEquals(List.of("real thread", "next event"), order);
	}

	@Test
	void randomDrawReachesBothBoundsAndNeverBeyond()
	{
		int lowest = 10, highest = 0;
		for (int i = 0; i < 1000; i++)
		{
			int draw = Config.random.nextInt(4, 2);
			lowest = Math.min(lowest, draw);
			highest = Math.max(highest, draw);
		}
		assertEquals(2, lowest);
		assertEquals(4, highest);
	}
}
