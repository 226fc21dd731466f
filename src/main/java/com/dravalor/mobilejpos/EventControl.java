/*
 * Queues JavaPOS events for a printer or cash drawer service and delivers them on one worker
 * thread, in arrival order, through the EventCallbacks passed to the constructor. Producer methods
 * build each event with the stored source, append it to a shared vector and notify. The worker
 * sleeps on this object's monitor until the vector is non-empty and events are not frozen, then
 * removes the head under the lock and fires it outside the lock. startServiceThread must run
 * before anything is delivered, and stopServiceThread wakes the worker so it returns and is
 * joined. The clear methods filter the pending queue by type or error locus.
 */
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

/** This class is used to Queue events for POSPrinter and CashDrawer
 * A single vector holds the pending events, which a worker thread fires in order.
 */

public class EventControl implements JposConst,POSPrinterConst,CashDrawerConst ,Runnable{
  /**
   * Passed as the source of every event this class creates.
   */
  private Object    eventSource;
	private	EventCallbacks	eventCallbacks;
  private boolean cashDrawerServiceProvider;  //Indicates Event Control is for CashDrawer

	/**
	 * Pending events in FIFO order, appended at the tail and taken from index 0; accessed only
	 * under this object's monitor, and replaced wholesale by the clear methods.
	 */
	private Vector	eventBuffer;
    private Thread  asyncEventThread;
    private volatile boolean    lifeTime;		// flag indicating when thread should die
    /**
     * While true, queued events stay in the buffer and the worker keeps waiting, even when the
     * buffer is non-empty.
     */
    private boolean   freezeEvents;

    private long      errorResponseTimeout;

    /**
     * Only stores state; no thread runs, and queued events wait until startServiceThread is
     * called.
     */
    protected EventControl(Object eventSource_, EventCallbacks eventCallbacks_,
                           long errorResponseTimeout_,
                           boolean cashDrawerServiceProvider_) {
        eventSource = eventSource_;
        eventCallbacks = eventCallbacks_;
        errorResponseTimeout = errorResponseTimeout_;
        cashDrawerServiceProvider = cashDrawerServiceProvider_;
        lifeTime = false;
        freezeEvents = false;
        eventBuffer = new Vector();
    }

    protected synchronized void startServiceThread() {
        setLifeTime(true);
        // The worker executes run() on this object, so it shares the buffer and the monitor with
        // the producers.
        asyncEventThread = new Thread(this);
        asyncEventThread.start();
   }

    protected void stopServiceThread() {
        // Clearing the flag notifies the monitor, which wakes a worker blocked in wait so it sees
        // the flag and returns; join then blocks until it has, and an interrupt during the join is
        // ignored.
        setLifeTime(false);
        try {
            asyncEventThread.join();
        } catch (InterruptedException Ie) {}
    }

    //----------------------------------------------------------------
    /** Method to set and get Lifetime flag
     */
    private synchronized boolean getLifeTime() {
        return lifeTime;
    }
    private synchronized void setLifeTime(boolean lifeTime_) {
        lifeTime = lifeTime_;
        // notifyAll is required because the worker may be waiting for an event and would otherwise
        // not notice the flag change.
        notifyAll();
    }
    //----------------------------------------------------------------
    private synchronized void waitForEventUntilDeath() {
        // wait for a new event until thread is killed
        while( (eventBuffer.isEmpty() || freezeEvents) && getLifeTime() ) {  // frozen events wait too
            try {
                // wait releases the monitor so producers and setFreezeEvents can get in; the loop
                // rechecks every condition after each wakeup.
                wait();
            } catch (Exception e) {
            }
        }
    }
    //----------------------------------------------------------------
    /** This method waits until the lifetime flag is set to false.
     *  While the flag is true, it gets an event for output
     *  and fires it
     */
    public void run() {
        JposEvent jposEvent;
        while(lifeTime) {
            waitForEventUntilDeath();   //Waits for lifetime or any events.
            // A stop request wins over pending events: anything still queued is left undelivered.
            if( !(getLifeTime()) )      // lifetime set to false
                return;
            // Events can be frozen between the end of the wait and this check, in which case the
            // loop goes back to waiting.
            if (!(getFreezeEvents())) {
                synchronized (this) {  // the clear methods replace the buffer
                   // The emptiness check is needed because a clear method may have dropped every
                   // pending event after the wait returned; the callbacks below run outside the
                   // lock, so producers are not blocked while a listener runs.
                   jposEvent = eventBuffer.isEmpty() ? null : (JposEvent)eventBuffer.remove(0);
                }
                if( jposEvent != null){  //Not Freeze-Events
                   // An event of any other JposEvent subclass is dequeued without a callback.
                   if (jposEvent instanceof DataEvent)
                       eventCallbacks.fireDataEvent((DataEvent)jposEvent);
                   else if (jposEvent instanceof DirectIOEvent )
                       eventCallbacks.fireDirectIOEvent((DirectIOEvent) jposEvent);
                   else if (jposEvent instanceof ErrorEvent)
                       eventCallbacks.fireErrorEvent ((ErrorEvent) jposEvent);
                   else if (jposEvent instanceof OutputCompleteEvent)
                       eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent)jposEvent);
                   else if (jposEvent instanceof StatusUpdateEvent)
                       eventCallbacks.fireStatusUpdateEvent ((StatusUpdateEvent) jposEvent);
                   jposEvent = null;
               }
            }  //Not Freeze-Events
        }  //lifeTime flag
    }

    //----------------------------------------------------------------
    protected synchronized boolean getFreezeEvents() {
        return freezeEvents;
    }
    //----------------------------------------------------------------
    protected synchronized void setFreezeEvents(boolean freezeEvents_) {
        // Notifying wakes the worker so an unfreeze takes effect without waiting for the next
        // event to be queued.
        freezeEvents = freezeEvents_;
        notifyAll();
    	}
    //----------------------------------------------------------------
    protected synchronized void setEvent(JposEvent event) {
        // Appending at the tail keeps delivery order equal to call order; the notify wakes a
        // waiting worker.
        eventBuffer.addElement(event);
        notifyAll();
    }
  // Queues only the status codes that fit the device service type
    protected synchronized void dispatchStatusUpdateEvents(int[] statusUpdateEventCodes) {
        StatusUpdateEvent statusUpdateEvent = null;
        for (int i = 0; i < statusUpdateEventCodes.length; i++) {
           // For a cash drawer only the drawer open/closed codes and the four power codes pass;
           // for a printer every code passes except the two drawer codes. Example: a printer
           // service given {CASH_SUE_DRAWEROPEN, JPOS_SUE_POWER_ONLINE} queues only the power
           // event.
           if(!(cashDrawerServiceProvider ?
                   (statusUpdateEventCodes[i] == CASH_SUE_DRAWERCLOSED ||
                    statusUpdateEventCodes[i] == CASH_SUE_DRAWEROPEN)
                       || statusUpdateEventCodes[i] == JPOS_SUE_POWER_ONLINE
                       || statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFF
                       || statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFFLINE
                       || statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFF_OFFLINE 
                :
                   (statusUpdateEventCodes[i] != CASH_SUE_DRAWEROPEN
                   && statusUpdateEventCodes[i] != CASH_SUE_DRAWERCLOSED))) {
                continue;
            }
            statusUpdateEvent = new StatusUpdateEvent(eventSource, statusUpdateEventCodes[i]);
            eventBuffer.addElement(statusUpdateEvent);
        }
        // One notify after the loop covers every event queued; an empty array queues nothing but
        // still notifies.
        notifyAll();
    }
    //----------------------------------------------------------------
    /** "Cleans" the queue of all output-related error events.
     */
    protected synchronized void clearOutputEvents() {
        // Builds a filtered copy so pending order is kept; only ErrorEvents with output locus are
        // dropped, while OutputCompleteEvents and all other events remain.
        Vector newEventBuffer = new Vector();
        JposEvent currentEvent = null;
        for (int i = 0; i < eventBuffer.size(); i++) {
            currentEvent = (JposEvent) eventBuffer.elementAt(i);
            if (currentEvent instanceof ErrorEvent
                && ((ErrorEvent) currentEvent).getErrorLocus() == JPOS_EL_OUTPUT)
                continue;
            newEventBuffer.add(currentEvent);
        }
        // No notify is needed, since the queue only shrinks.
        eventBuffer = newEventBuffer;
    }

    //----------------------------------------------------------------
    protected synchronized void clearInputEvents() {
        Vector newEventBuffer = new Vector();
        JposEvent currentEvent = null;
        for (int i = 0; i < eventBuffer.size(); i++) {
            currentEvent = (JposEvent)eventBuffer.elementAt(i);
            // DataEvents and ErrorEvents with input locus are dropped; errors with any other
            // locus, and all other event types, stay in order.
            if (currentEvent instanceof ErrorEvent) {
                if (((ErrorEvent) currentEvent).getErrorLocus() == JPOS_EL_INPUT )
                    continue;
            }
            else if (currentEvent instanceof DataEvent) 
                continue;
            newEventBuffer.add(currentEvent);
        }
        eventBuffer = newEventBuffer;
    }
    //----------------------------------------------------------------

    // Specific Event Creation	
    //----------------------------------------------------------------
    protected synchronized void setDirectIOEventQueue(int eventNumber, int data, Object object) {
        // setEvent reenters the same monitor, so calling it while this lock is already held cannot
        // deadlock.
        DirectIOEvent directIOEvent = new DirectIOEvent(eventSource, eventNumber, data, object);
        setEvent(directIOEvent);		
    }
    //----------------------------------------------------------------
    protected synchronized void setErrorEventQueue(int errorCode, int errorCodeExtended,
                                                   int errorLocus, int errorResponse) {
        ErrorEvent errorEvent = new ErrorEvent(eventSource, errorCode, errorCodeExtended, 
                                               errorLocus, errorResponse);
        setEvent(errorEvent);
    }
    //----------------------------------------------------------------
    protected synchronized void setOutputCompleteEventQueue(int outputID) {
        OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent(eventSource, outputID);
        setEvent(outputCompleteEvent);
    }
    //----------------------------------------------------------------
    protected synchronized void setStatusUpdateEventQueue(int status) {
        StatusUpdateEvent statusUpdateEvent = null;
        statusUpdateEvent = new StatusUpdateEvent(eventSource, status);
        setEvent(statusUpdateEvent);
    }

} // class
