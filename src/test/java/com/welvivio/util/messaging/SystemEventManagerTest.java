/*
 * Checks that a handler registered with the shared manager receives timer events carrying a Long
 * "date" argument and stops receiving them once removed. The same handler is also registered for
 * directory-change events and asserts that each call it gets is a timer event.
 */
package com.welvivio.util.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SystemEventManagerTest {

	@Test
	@Timeout(20)
	void timerEventReachesHandlerUntilRemoved() throws Exception {
		LinkedBlockingQueue<Map<String, Object>> got = new LinkedBlockingQueue<Map<String, Object>>();
		SystemEventHandler h = (type, args) -> {
			assertEquals(SystemEventType.SYSTEM_EVENT_TIMER, type);
			got.add(args);
		};
		SystemEventManager m = SystemEventManager.manager();
		m.addEventHandler(SystemEventType.SYSTEM_EVENT_DIR_CHANGE, h);
		m.addEventHandler(SystemEventType.SYSTEM_EVENT_TIMER, h);
		// Waits up to 5 seconds; a null here makes the next line throw.
		Map<String, Object> args = got.poll(5, TimeUnit.SECONDS);
		assertInstanceOf(Long.class, args.get("date"));
		m.removeEventHandler(SystemEventType.SYSTEM_EVENT_TIMER, h);
		got.clear();
		// 2.5 seconds with no new event is taken as proof of removal, so the timer must fire more
		// often than that.
		Thread.sleep(2500);
		assertTrue(got.isEmpty());
	}
}
