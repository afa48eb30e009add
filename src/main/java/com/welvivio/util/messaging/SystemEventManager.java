package com.welvivio.util.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A singleton built in the static initializer. Building it starts a daemon pump thread that sends
 * SYSTEM_EVENT_TIMER about once a second.
 */
public class SystemEventManager {

	/**
	 * list of handlers by event type
	 */
	private Map<SystemEventType, List<SystemEventHandler>> handlers;

	/**
	 * manager instance field
	 */
	private static SystemEventManager manager;

	/**
	 * pump thread reference for the message pump.
	 */
	private Thread pumpThread;

	static {
		manager = new SystemEventManager();
	}

	/**
	 * create the handler map and start the message pump.
	 */
	private SystemEventManager() {
		handlers = new HashMap<SystemEventType, List<SystemEventHandler>>();
		// The handler map must exist before the pump starts, because the pump thread may send its
		// first event at once.
		startMessagePump();
	} // ctor()-

	/**
	 * start the message pump
	 */
	private void startMessagePump() {

		pumpThread = new Thread() {
			public void run() {
				boolean keepRunning = true;
				while (keepRunning) {
					keepRunning = executeMessagePump();
				} // loop()-
			}
		};
		// A daemon thread, so the pump does not keep the JVM alive on exit.
		pumpThread.setDaemon(true);
		pumpThread.setName("executeMessagePump");
		pumpThread.start();

	} // startMessagePump()-

	/**
	 * execute one iteration of the message pump.
	 * 
	 * @return true if the message pump should continue or not.
	 */
	protected boolean executeMessagePump() {

		boolean keepRunning = true;

		try {
			sendMessage(SystemEventType.SYSTEM_EVENT_TIMER,
					SystemEventArguments.createArgs("date", new Date()
							.getTime()));

			// Paces timer events to roughly one per second. An interrupt lands in the catch below,
			// and the loop carries on.
			Thread.sleep(1000);

		} // try()-
		catch (Exception ex) {
			ex.printStackTrace();
		} // catch()-

		// Always true here, so the pump loop never ends on its own.
		return keepRunning;
	} // executeMessagePump()-

	/**
	 * placeholder for checking the event handlers; currently does nothing.
	 * 
	 * @param keys
	 */
	private void checkHandlers(Map<SystemEventType, List<SystemEventHandler>> keys) {

	} // checkHandlers()-

	/**
	 * wait until the events finish executing.
	 */
	public void waitForEvents() {
		try {
			// The pump never stops by itself, so this blocks until the thread dies or the caller
			// is interrupted.
			pumpThread.join();
		} // try()-
		catch (InterruptedException e) {
			e.printStackTrace();
		} // catch()-
	}

	/**
	 * send the event message.
	 * 
	 * @param eventType
	 * @param args
	 */
	public void sendMessage(SystemEventType eventType,
			SystemEventArguments args) {

		// Nothing is sent while no handler is registered or when args is null.
		if (handlers != null && handlers.size() > 0 && args != null) {
			Map readOnlyArgs = Collections.unmodifiableMap(args);
			// Handlers run while the map lock is held, so add or remove calls from other threads
			// wait for dispatch to finish. A handler that changes its own list on this thread
			// causes a ConcurrentModificationException. The outer catch takes it, and the
			// remaining handlers are skipped.
			synchronized (handlers) {

				try {
					// A null eventType throws here and is caught below.
					System.out.println("Check handlers for:"
							+ eventType.toString());
					List<SystemEventHandler> typeHandlers = handlers.get(eventType);
					if (typeHandlers != null) {
						for (SystemEventHandler handler : typeHandlers) {
							// Each handler's exception is printed, and the rest still run.
							try {
								handler.onEvent(eventType, readOnlyArgs);
							} // try()-
							catch (Exception ex) {
								ex.printStackTrace();
							} // catch()-
						} // loop()-
					} // if()-
				} // try()-
				catch (Exception ex) {
					ex.printStackTrace();
				} // catch()-

			} // synchronized()-
		} // if()-

	} // sendMessage()-

	/**
	 * add a handler to the event stream.
	 * 
	 * @param eventType
	 * @param handler
	 */
	public void addEventHandler(SystemEventType eventType,
			SystemEventHandler handler) {

		synchronized (handlers) {
			List<SystemEventHandler> list = handlers.get(eventType);
			if (list == null) {
				list = new ArrayList<SystemEventHandler>();
				// The list is created on first registration. Adding the same handler twice makes
				// it run twice.
				handlers.put(eventType, list);
			}
			if (list != null)
				list.add(handler);
		} // synchronized()-

	}

	/**
	 * remove a handler to the event stream.
	 * 
	 * @param eventType
	 * @param handler
	 */
	public void removeEventHandler(SystemEventType eventType,
			SystemEventHandler handler) {

		synchronized (handlers) {
			List<SystemEventHandler> list = handlers.get(eventType);
			if (list != null) {
				// Removes only the first matching occurrence. Empty lists stay in the map.
				list.remove(handler);
			}
		} // synchronized()-

	}

	/**
	 * get the singleton reference
	 * 
	 * @return
	 */
	public static SystemEventManager manager() {
		return manager;
	}

} // class()-
