package com.dravalor.mobilejpos;

import java.util.Vector;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Queues JposEvents from any thread and hands them to the EventCallbacks on one dispatch thread,
 * in the order they were queued. While events are frozen they stay in the queue and are not lost.
 */
public class CashEventControl implements JposConst, POSPrinterConst, CashDrawerConst, Runnable {

	private Object				eventSource		= null;
	private EventCallbacks		eventCallbacks	= null;
	private boolean				cashDrawerServiceProvider;

	private Vector				eventBuffer		= null;

	private Thread				asyncEventThread;			// Thread to send
	// events to the
	// application
	private volatile boolean	lifeTime;
	private boolean				freezeEvents;
	private long				errorResponseTimeout;

	/**
	 * A call back based event control.
	 * 
	 * @param eventSource_
	 *        the source object of the created events
	 * @param eventCallbacks_
	 *        the callbacks used to fire events to the application
	 */
	protected CashEventControl(Object eventSource_, EventCallbacks eventCallbacks_, long errorResponseTimeout_,
						   boolean cashDrawerServiceProvider_) {
		eventSource = eventSource_;
		eventCallbacks = eventCallbacks_;
		errorResponseTimeout = errorResponseTimeout_;
		cashDrawerServiceProvider = cashDrawerServiceProvider_;
		lifeTime = false;
		freezeEvents = false;
		// Every access to eventBuffer holds this object's monitor. The clear methods swap in a new
		// Vector, so code must read the field inside a synchronized block and not keep a reference
		// to it.
		eventBuffer = new Vector();
	}

	/**
	 * lifeTime is set before the thread starts, so run() does not see false and return at once.
	 */
	protected synchronized void startServiceThread() {
		setLifeTime(true);
		asyncEventThread = new Thread(this);
		asyncEventThread.start();
	}

	/**
	 * Not synchronized, because join() must not hold the monitor that the dispatch thread needs in
	 * order to wake and exit. Events still queued at stop are not delivered.
	 */
	protected void stopServiceThread() {
		setLifeTime(false);
		try {
			asyncEventThread.join();
		} catch (InterruptedException e) {
		}
	}

	private synchronized boolean getLifeTime() {
		return lifeTime;
	}

	private synchronized void setLifeTime(boolean lifeTime_) {
		lifeTime = lifeTime_;
		this.notifyAll();
	}

	/**
	 * Blocks until an event is queued and events are not frozen, or until lifeTime turns false.
	 * The condition is checked again after every wake-up, so spurious or unrelated notifyAll calls
	 * only loop.
	 */
	private synchronized void waitForEventUntilDeath() {
		while ((eventBuffer.isEmpty() || freezeEvents) && getLifeTime()) { // frozen events wait too
			try {
				this.wait();
			} catch (Exception e) {
			}
		}
	}

	// The main work of this class is in this thread
	// The event's are placed into 'eventBuffer' and
	// dispatched here.
	//
	public void run() {
		JposEvent jposEvent = null;

		while (lifeTime == true) {
			// Loop forever and dispatch events
			waitForEventUntilDeath();
			// A stop takes priority over any events still queued, so those events are dropped.
			if (!getLifeTime()) {
				return;
			}
			if (!getFreezeEvents()) {
				synchronized (this) { // the clear methods replace the buffer
					// The empty check is still needed, because a clear may have emptied the queue
					// between the wait and this point.
					jposEvent = eventBuffer.isEmpty() ? null : (JposEvent) eventBuffer.remove(0);
				}
				// The callback runs outside the monitor, so an application handler can queue or
				// clear events without deadlocking the dispatcher. An event of any other type is
				// removed and dropped silently, and so is a queued null.
				if (jposEvent != null) {
					if (jposEvent instanceof DataEvent) {
						eventCallbacks.fireDataEvent((DataEvent) jposEvent);
					} else if (jposEvent instanceof DirectIOEvent) {
						eventCallbacks.fireDirectIOEvent((DirectIOEvent) jposEvent);
					} else if (jposEvent instanceof ErrorEvent) {
						eventCallbacks.fireErrorEvent((ErrorEvent) jposEvent);
					} else if (jposEvent instanceof OutputCompleteEvent) {
						eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent) jposEvent);
					} else if (jposEvent instanceof StatusUpdateEvent) {
						eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent) jposEvent);
					}
					jposEvent = null;
				}
			}
		}
	}

	// Set and return the 'freezeEvents' property.
	//
	protected synchronized boolean getFreezeEvents() {
		return freezeEvents;
	}

	/**
	 * Wakes the dispatcher, so an unfreeze delivers the backlog right away.
	 */
	protected synchronized void setFreezeEvents(boolean freezeEvents_) {
		freezeEvents = freezeEvents_;
		this.notifyAll();
	}

	protected synchronized void setEvent(JposEvent event) {
		eventBuffer.addElement(event);
		this.notifyAll();
	}

	// Given the constants for the StatusUpdateEvent(), create
	// the events and queue them.
	//
	// A cash drawer service queues only the codes 0 and 1 and the power codes
	// JPOS_SUE_POWER_ONLINE, JPOS_SUE_POWER_OFF, JPOS_SUE_POWER_OFFLINE and
	// JPOS_SUE_POWER_OFF_OFFLINE. Any other service queues every code except 0 and 1.
	//
	protected synchronized void dispatchStatusUpdateEvents(int statusUpdateEventCodes[]) {

		StatusUpdateEvent event = null;

		for (int i = 0; i < statusUpdateEventCodes.length; i++) {
			if (cashDrawerServiceProvider){
				if(statusUpdateEventCodes[i] != 0 &&
				   statusUpdateEventCodes[i] != 1 &&
				   statusUpdateEventCodes[i] != JPOS_SUE_POWER_ONLINE &&
				   statusUpdateEventCodes[i] != JPOS_SUE_POWER_OFF &&
				   statusUpdateEventCodes[i] != JPOS_SUE_POWER_OFFLINE &&
				   statusUpdateEventCodes[i] != JPOS_SUE_POWER_OFF_OFFLINE)
					continue; 
					
			} else {
					if(statusUpdateEventCodes[i] == 0 ||
							statusUpdateEventCodes[i] == 1)
							continue; 	
			}
			// Example with codes {0, 1, JPOS_SUE_POWER_OFF}: a cash drawer service queues all
			// three, and any other service queues only JPOS_SUE_POWER_OFF. Accepted codes are
			// queued next to each other in input order under one lock. An empty array queues
			// nothing.
			event = new StatusUpdateEvent(eventSource, statusUpdateEventCodes[i]);
			eventBuffer.addElement(event);
		}
		this.notifyAll();
	}

	// Remove any queued output error events.
	//
	// ErrorEvent() has an error locus value, 1 for output and 2 for input.
	// This is used here to determine which events are cleared.
	//
	protected synchronized void clearOutputEvents() {
		// Queue order is kept. Only ErrorEvents with locus 1 are removed, and OutputCompleteEvents
		// stay. No notifyAll is needed, because removing events never makes the dispatcher
		// runnable.
		Vector newEventBuffer = new Vector();
		int i = 0;
		JposEvent currentEvent = null;

		for (i = 0; i < eventBuffer.size(); i++) {
			currentEvent = (JposEvent) eventBuffer.elementAt(i);
			if (!(currentEvent instanceof ErrorEvent) || (((ErrorEvent) currentEvent).getErrorLocus() != 1)) {
				newEventBuffer.add(currentEvent);
			}
		}
		eventBuffer = newEventBuffer;

	}

	// Remove any queued input events (DataEvents and input error events).
	//
	// ErrorEvent() has an error locus value, 1 for output and 2 for input.
	// This is used here to determine which events are cleared.
	//
	protected synchronized void clearInputEvents() {
		// Queue order is kept. DataEvents and ErrorEvents with locus 2 are removed, and output
		// errors and all other events stay.
		Vector newEventBuffer = new Vector();
		int i = 0;
		JposEvent currentEvent = null;

		for (i = 0; i < eventBuffer.size(); i++) {
			currentEvent = (JposEvent) eventBuffer.elementAt(i);
			if (currentEvent instanceof ErrorEvent) {
				if (((ErrorEvent) currentEvent).getErrorLocus() != 2) {
					newEventBuffer.add(currentEvent);
				}
			} else if (!(currentEvent instanceof DataEvent)) {
				newEventBuffer.add(currentEvent);
			}
		}

		eventBuffer = newEventBuffer;
	}

	// Create a DirectIOEvent and add it to the queue.
	//
	protected synchronized void setDirectIOEventQueue(int eventNumber, int data, Object object) {
		// The monitor is reentrant, so calling the synchronized setEvent from here does not block.
		DirectIOEvent directIOEvent = new DirectIOEvent(eventSource, eventNumber, data, object);
		setEvent(directIOEvent);
	}

	// Error code and ExtendedError code are defined in JposConst.
	// ErrorLocus defined in POSPrinterConst.
	//
	// Input response and output reponse are defined in JposConst.
	//
	protected synchronized void setErrorEventQueue(int errorCode, int errorCodeExtended, int errorLocus, int errorResponse) {
		ErrorEvent errorEvent = new ErrorEvent(eventSource, errorCode, errorCodeExtended, errorLocus, errorResponse);
		setEvent(errorEvent);

// debug code
System.out.println("ENTER setErrorEventQueue");
System.out.println("errorCode=" + errorCode + "errorCodeExtended=" + errorCodeExtended + "errorLocus=" + errorLocus + "errorResponse=" + errorResponse );

// end of debug code

	}

	// Create an OutputCompleteEvent and add it to the queue.
	//
	protected synchronized void setOutputCompleteEventQueue(int outputID) {
		OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent(eventSource, outputID);
		setEvent(outputCompleteEvent);

// debug code
System.out.println("ENTER setOutputCompleteEventQueue");

// end of debug code

	}

	// Create a StatusUpdateEventQueue using the specific constants for this event
	// (ie. SUE_RECEMPTY) and add it to the queue.
	//
	protected synchronized void setStatusUpdateEventQueue(int status) {
		StatusUpdateEvent statusUpdateEvent = null;
		statusUpdateEvent = new StatusUpdateEvent(eventSource, status);

		setEvent(statusUpdateEvent);
	}

}
