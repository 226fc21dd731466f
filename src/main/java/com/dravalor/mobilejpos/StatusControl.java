/*
 * Polls printer and cash drawer status on a background thread through a shared native port, queues
 * JavaPOS status-update events when the printer status changes, and mirrors the results into
 * JposSettings and local flags. startServiceThread sets the life flag and starts the thread; run
 * checks a port out of the reference counter, polls, then waits for statusTimeDelay or a notify,
 * and checks the port back in once stopServiceThread clears the flag. The poll loop, the flag
 * setter and the getters share this object's monitor, so notifyAll from setLifeTime or
 * setStatusTimeDelay wakes the waiting loop at once.
 */
package com.dravalor.mobilejpos;

import com.dravalor.mobilejpos.JNativeMobilePort.JNativeCommonPort;
import com.dravalor.mobilejpos.JNativeMobilePort.JNativeCommonPortReferenceCounter;
import com.dravalor.mobilejpos.JNativeMobilePort.JNativeSharedPortException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * StatusControl Class.
 *
 */
public class StatusControl implements Runnable {

	private JposSettings jposSettings;
	private boolean power;
	private boolean offline;
	private boolean coverOpen;
	private boolean jrnEmpty;
	private boolean jrnNearEnd;
	private boolean recEmpty;
	private boolean recNearEnd;
	private boolean slpEmpty;
	private boolean slpNearEnd;
	private boolean drawerOpened;
	private boolean useETB;
	private int  etbCounter;
	private boolean useBufferEmpty;
	private boolean bufferEmpty;
	/**
	 * Read and written through synchronized accessors; clearing it ends the poll loop on its next
	 * check.
	 */
	private volatile boolean lifeTime;
	private Thread statusThread;
	private int powerNotify;
    protected int	capPowerReporting;
    
	private int powerState;

	private EventControl eventControl;
	private DeviceClass deviceClass;

	private JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
	private JNativeCommonPort jNativeCommonPort;
	private String portName = null;
	private String portSettings = null;
	
	private long statusTimeDelay;
	private long statusTimeout;
	
	private boolean doWaitForFitStation;
	
	private int os;
	private int portType;
	
	/**
	 * Chosen by exact match on os.name in the constructor; any other name leaves os at its default
	 * 0, the same value as OS_WINDOWS_NT5.
	 */
	private static final int OS_WINDOWS_NT5 = 0;
	private static final int OS_WINDOWS_NT4 = 1;
	private static final int OS_WINDOWS_9X = 2;
	private static final int OS_LINUX = 3;
	private static final int OS_MACOS_X = 4;
	
	private static final int PORT_SERIAL = 0;
	private static final int PORT_PARALLEL = 1;
	private static final int PORT_USB = 2;
	private static final int PORT_ETHERNET = 3;
	
	public StatusControl(JposSettings jposSettings_, EventControl eventControl_,
				DeviceClass deviceClass_, JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter_,
				String portName_, String portSettings_,
				long statusTimeDelay_, long statusTimeout_, boolean doWaitForFitStation_) {
		jposSettings = jposSettings_;
		eventControl = eventControl_;
		deviceClass = deviceClass_;
		jNativeCommonPortReferenceCounter = jNativeCommonPortReferenceCounter_;
		portName = portName_;
		portSettings = portSettings_;
		statusTimeDelay = statusTimeDelay_;
		statusTimeout = statusTimeout_;
		doWaitForFitStation = doWaitForFitStation_;

		powerNotify = JposConst.JPOS_PN_DISABLED;

		String osName = System.getProperty("os.name");
		if (osName.equals("Mac OS X"))
			os = OS_MACOS_X;
		else if (osName.equals("Windows XP") || osName.equals("Windows 2000"))
			os = OS_WINDOWS_NT5;
		else if (osName.equals("Windows NT"))
			os = OS_WINDOWS_NT4;
		else if (osName.equals("Windows Me") || osName.equals("Windows 98") || osName.equals("Windows 95"))
			os = OS_WINDOWS_9X;
		else if (osName.equals("Linux"))
			os = OS_LINUX;
		
		lifeTime = false;
	}

	private synchronized boolean getLifeTime() {
		return lifeTime;
	}

	/**
	 * notifyAll wakes a poll thread waiting in sleepForStatusInterval, so a stop takes effect
	 * without waiting out the full delay.
	 */
	private synchronized void setLifeTime(boolean lifeTime_) {
		lifeTime = lifeTime_;
		notifyAll();
	}
	
	/**
	 * Must run before stopServiceThread, which joins the thread created here.
	 */
	protected synchronized void startServiceThread() {
		setLifeTime(true);
		statusThread = new Thread(this);
		
		statusThread.start();
	}

	/**
	 * Not synchronized on purpose: joining while holding this monitor would block the poll
	 * thread's synchronized getLifeTime and sleepForStatusInterval calls, so it could never
	 * finish.
	 */
	protected void stopServiceThread() {
		setLifeTime(false);
		try {
			statusThread.join();
		}
		catch (InterruptedException e) {
		}
	}
	private synchronized void sleepForStatusInterval(long statusTimeDelay) {
		try {
			// wait releases the monitor while waiting; a delay of 0 waits until some notify
			// arrives.
			this.wait(statusTimeDelay);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		int tot=0;
		int rem = 0;
		int pstatus = 0;
		int cdstatus = 0;
		int oldpstatus = -1;	// the first status always counts as a change
		int oldcdstatus = 1;

		boolean statuschanged = false;
		boolean cdstatuschanged = false;

		try {
			// Gets the shared port from the reference counter; if this fails, the thread ends at
			// once without polling.
			jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
		}
		catch (JNativeSharedPortException e) {
			e.printStackTrace();
			return;		// no port to poll
		}

		while (getLifeTime() == true) {
			// Port exceptions are swallowed so a single failed poll does not end the loop; the
			// next pass tries again.
			try {
				pstatus = jNativeCommonPort.getPrinterStatus(10);
				// For polls returning 0, 0, 1, the first 0 differs from -1, so COVER_OK and
				// REC_PAPEROK are queued; the second 0 queues nothing; the 1 queues COVER_OPEN.
				if (oldpstatus != pstatus) {
					statuschanged = true;
					oldpstatus = pstatus;
				}
				else {
					statuschanged = false;
				}
				
				// Codes are matched as whole values, not bits: a status of 3 falls to default and
				// changes no state.
				switch (pstatus) {
					case 0:
					   if  (statuschanged) {
							eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_COVER_OK);
							eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_PAPEROK);
							coverOpen = false;
							recEmpty = false;
							recNearEnd = false;
							// Status 0 clears coverOpen, recEmpty and recNearEnd together.
							jposSettings.PrinterStatus = 0;
						    }
						break;
					case 1:
						if  (statuschanged) {
							eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_COVER_OPEN);
							// Statuses 1, 2, 4 and 8 all reset both m_BitmapCtrl entries when they
							// first appear.
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
							coverOpen = true;
							jposSettings.PrinterStatus = 1;
						}
						break;
					case 2:
						if  (statuschanged) {
							eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_EMPTY);
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
							recEmpty = true;
							jposSettings.PrinterStatus = 2;
						}
						break;
					case 4:
						if  (statuschanged) {
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
							jposSettings.PrinterStatus = 4;
						}	
						break;
					case 8:
						if  (statuschanged) {
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
							jposSettings.PrinterStatus = 8;
						}
						break;
					case 16:
						if  (statuschanged) {
							eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
							recNearEnd = true;
							jposSettings.PrinterStatus = 16;
						}
						break;
					default:
						break;
				}

				// The drawer is polled only when SequenceIndex is 3.
				if (jposSettings.SequenceIndex == 3) {				
					cdstatus = jNativeCommonPort.getCashDrawerStatus(10);
		            jposSettings.setDrawerStatus(cdstatus);
		            // A pending open request is sent only when the drawer reports status 0, and
		            // the flag is then cleared so it is sent once.
		            if (jposSettings.OpenDrawer == true && cdstatus == 0) {
		            	jNativeCommonPort.OpenDrawer(0x02, 200, 400);
		                jposSettings.OpenDrawer = false;
		            }
				}
			}
			catch (JNativeSharedPortException e) {
			}
			
			//
			// 알림이 오거나 상태 주기가 지날 때까지 대기
			//
			sleepForStatusInterval(statusTimeDelay);
		} //while (getLifeTime() == TRUE) 
		// Returns the port to the counter; the port itself stays open for other users.
		jNativeCommonPortReferenceCounter.checkIn(jNativeCommonPort);
	} // public void run() 

	//캐쉬 드러버를 열도록 명령한다.
	protected synchronized void openDrawer() throws JposException {
		int sendlen = 0;

		try {
			// Uses the port checked out by run; any failure here, including no port being checked
			// out yet, becomes a JPOS_E_NOSERVICE exception carrying the cause.
			jNativeCommonPort.OpenDrawer(0x02, 200, 400);
		    if (sendlen != 0)
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "(0)Cash Drawer Open Fail");
		} catch (Exception e) {
		        throw new JposException(JposConst.JPOS_E_NOSERVICE, "(1)Cash Drawer Open Fail", e);
		}
	}

	/**
	 * Keeps the smaller of the old and new delay, so it can only shorten: from 1000, setting 500
	 * gives 500, and then setting 2000 keeps 500; notifyAll makes the loop poll again right away.
	 */
	public synchronized void setStatusTimeDelay(long statusTimeDelay_) {
		statusTimeDelay = Math.min(statusTimeDelay, statusTimeDelay_);
		notifyAll();
	}

	public void waitForFitStation(int station, long timeout) throws JposException {
		if (doWaitForFitStation == false)
			return;
	}

	public void waitForStationPaperEmpty(int station, long timeout) throws JposException {
		if (doWaitForFitStation == false)
			return;
	}

	/**
	 * The status getters share this monitor with the poll thread, so they read values the loop has
	 * fully written.
	 */
	public synchronized boolean getCoverOpen() {
		return coverOpen;
	}

	public synchronized boolean getJrnEmpty() {
		return jrnEmpty;
	}

	public synchronized boolean getJrnNearEnd() {
		return jrnNearEnd;
	}

	public synchronized boolean getRecEmpty() {
		return recEmpty;
	}

	public synchronized boolean getRecNearEnd() {
		return recNearEnd;
	}

	public synchronized boolean getSlpEmpty() {
		return slpEmpty;
	}

	public synchronized boolean getSlpNearEnd() {
		return slpNearEnd;
	}

	public synchronized boolean getDrawerOpened() {
		return drawerOpened;
	}

	public synchronized void setDrawerOpened(boolean drawerOpened_) {
		drawerOpened = drawerOpened_;
	}

	public synchronized int getPowerNotify() {
		return powerNotify;
	}

	public synchronized void setPowerNotify(int powerNotify_) {
		powerNotify = powerNotify_;
	}

    /**
     * Waits in 10-second steps while drawerOpened is true; the count check runs before each wait,
     * so there are at most 100 waits (about 1000 s) before it gives up; wait releases the monitor
     * so setDrawerOpened can run meanwhile.
     */
    public synchronized void waitForDrawerClose() {
		int count = 0;
		
		System.out.println("waitForDrawerClose start");
        while (getDrawerOpened()) {
            try {
				System.out.println("Drawer is opened -----" + count + getDrawerOpened());
				if(count++ == 100)
					break;
                this.wait(10000);
				System.out.println("Drawer is opened *****");
            }
            catch (Exception e) {
            }
        }
		System.out.println("waitForDrawerClose end");
    }
}
