package com.dravalor.mobilejpos;

import com.dravalor.mobilejpos.JNativeMobilePort.JNativeCommonPort;
import com.dravalor.mobilejpos.JNativeMobilePort.JNativeCommonPortReferenceCounter;
import com.dravalor.mobilejpos.JNativeMobilePort.JNativeSharedPortException;

import jpos.JposConst;
import jpos.JposException;

// Polls the printer and cash drawer status in a background thread.
public class CashStatusControl implements Runnable {

    private JposSettings                    jposSettings;

    // Printer status
    private boolean                             power;
    private boolean                             offline;
    // coverOpen = false indicates the cover is closed.
    private boolean                             coverOpen;

    // jrnEmpty = (is true if) the journal paper is currently exhausted.
    private boolean                             jrnEmpty;
    // jrnNearEnd = (is true if) a journal paper roll is low.
    private boolean                             jrnNearEnd;

    // recEmpty = (is true if) the receipt paper is currently exhausted.
    private boolean                             recEmpty;
    // recNearEnd = (is true if) a receipt paper roll is low.
    private boolean                             recNearEnd;

    // slpEmpty = (is true if) the slip paper is currently exhausted.
    private boolean                             slpEmpty;
    // slpNearEnd = (is true if) a slip paper roll is low.
    private boolean                             slpNearEnd;

    private boolean                             drawerOpened;
    private boolean                             useETB;
    private int                                 etbCounter;

    private boolean                             useBufferEmpty;
    private boolean                             bufferEmpty;
    private int                                 drawerStatus; 
    
    /**
     * volatile lets the run() loop condition read the field without the lock. The synchronized
     * setter is still used, so its notifyAll can wake a sleeping poll.
     */
    private volatile boolean                    lifeTime;
    private Thread                              statusThread;

    private int                                 powerNotify;
    protected int                               capPowerReporting;
    private int                                 powerState;
    private CashEventControl            cashEventControl;

    private DeviceClass                         cashDrawer;
    private JNativeCommonPortReferenceCounter   jNativeCommonPortReferenceCounter;
    private JNativeCommonPort                   jNativeCommonPort;

    private String                              portName;
    private String                              portSettings;
    private long                                statusTimeDelay;
    private long                                statusTimeout;
    private boolean                             doWaitForFitStation;

    private int                                 os;
    private int                                 portType;

   // OS type
    private static final int                    OS_WINDOWS_NT5    = 0;
    private static final int                    OS_WINDOWS_NT4    = 1;
    private static final int                    OS_WINDOWS_9X             = 2;
    private static final int                    OS_LINUX                  = 3;
    private static final int                    OS_MACOS_X        = 4;

    // Port type
    private static final int                    PORT_SERIAL               = 0;
    private static final int                    PORT_PARALLEL             = 1;
    private static final int                    PORT_USB                  = 2;
    private static final int                    PORT_ETHERNET             = 3;
    
    /**
     * Nothing is opened here. The shared port is checked out by the polling thread when it starts.
     */
    public CashStatusControl(JposSettings jposSettings_, CashEventControl cashEventControl_,
    		DeviceClass cashDrawer_, JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter_,
    		String portName_, String portSettings_,
            long statusTimeDelay_, long statusTimeout_, boolean doWaitForFitStation_) {
    	
        jposSettings = jposSettings_;
        
        cashEventControl = cashEventControl_;

        cashDrawer = cashDrawer_;

        jNativeCommonPortReferenceCounter = jNativeCommonPortReferenceCounter_;


        portName = portName_;
        portSettings = portSettings_;
        statusTimeDelay = statusTimeDelay_;
        statusTimeout = statusTimeout_;
        doWaitForFitStation = doWaitForFitStation_;

        
        powerNotify = JposConst.JPOS_PN_DISABLED;

        // An os.name not listed below leaves os at its default 0, which is OS_WINDOWS_NT5.
        String osName = System.getProperty("os.name");

        if (osName.equals("Mac OS X")) {
            os = OS_MACOS_X;
        } else if (osName.equals("Windows XP") || osName.equals("Windows 2000")) {
            os = OS_WINDOWS_NT5;
        } else if (osName.equals("Windows NT")) {
            os = OS_WINDOWS_NT4;
        } else if (osName.equals("Windows Me") || osName.equals("Windows 98") || osName.equals("Windows 95")) {
            os = OS_WINDOWS_9X;
        } else if (osName.equals("Linux")) {
            os = OS_LINUX;
        }
        lifeTime = false;

    }

    private synchronized boolean getLifeTime() {
        return lifeTime;
    }

    private synchronized void setLifeTime(boolean lifeTime_) {
        lifeTime = lifeTime_;
        notifyAll();
    }

    protected synchronized void startServiceThread() {
        setLifeTime(true);
        statusThread = new Thread(this);
        statusThread.start();
    }

    protected void stopServiceThread() {
        setLifeTime(false);
        try {
            statusThread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Waits on the monitor, not in Thread.sleep, so setLifeTime and setStatusTimeDelay end the
     * pause early through notifyAll. A delay of 0 waits until such a notify arrives.
     */
    private synchronized void sleepForStatusInterval(long statusTimeDelay) {
        try {
            wait(statusTimeDelay);
        } catch (Exception e) {
        }
    }

    // Polls the printer and drawer status until the thread is stopped.
    public void run() {
		int tot = 0;
		int rem = 0;

		int pstatus = 0;
		int cdstatus = 0;

		// Starting at 1 means a first poll of 0 counts as a change and clears coverOpen and
		// recEmpty. A first poll of 1 is not treated as a change.
		int oldpstatus = 1;
		int oldcdstatus = 1;

		boolean statuschanged = false;
		boolean cdstatuschanged = false;

		try {
		  // The port is held for the whole life of the thread and checked in after the loop. If
		  // checkout fails, the thread ends and every status field keeps its default.
		  jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
		} catch (JNativeSharedPortException e) {
		  e.printStackTrace();
		  return;	// no port to poll
		}

		while (getLifeTime()) {
		  try {
				pstatus = jNativeCommonPort.getPrinterStatus(10);

				if (oldpstatus != pstatus) {
					statuschanged = true;
					oldpstatus = pstatus;
				} else {
					statuschanged = false;
				}

				// State changes only on a change of code. Only code 0 clears coverOpen and
				// recEmpty, so a move from 1 to 2 leaves coverOpen true. Codes other than 0, 1, 2,
				// 4 and 8 change nothing.
				switch (pstatus) {
					case 0:
						if (statuschanged) {
							coverOpen = false;
							recEmpty = false;
							jposSettings.PrinterStatus = 0;
						}
						break;
					case 1:
						if (statuschanged) {
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
							coverOpen = true;
		
							jposSettings.PrinterStatus = 1;
						}
						break;
					case 2:
						if (statuschanged) {
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
							recEmpty = true;
		
							jposSettings.PrinterStatus = 2;
						}
						break;
					case 4:
						if (statuschanged) {
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
							jposSettings.PrinterStatus = 4;
						}
						break;
					case 8:
						if (statuschanged) {
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
							jposSettings.PrinterStatus = 8;
						}
						break;
					default:
						break;
				}
				
				// The drawer is read only for SequenceIndex 2 or 4. Otherwise cdstatus keeps its
				// last read value, which starts at 0.
				if(jposSettings.SequenceIndex == 2 || jposSettings.SequenceIndex == 4){
					cdstatus = jNativeCommonPort.getCashDrawerStatus(10);
				}
				drawerStatus = cdstatus;							

				// Open requested while the drawer reports closed: pulse the drawer.
				if (drawerOpened && cdstatus == 0) {
		         try {
		        	 
		        	 // If OpenDrawer throws, drawerOpened stays true, so the pulse is tried again
		        	 // on the next poll. On success drawerStatus reports 1 for this cycle, and the
		        	 // 500 ms pause can be cut short by a notifyAll.
		        	 jNativeCommonPort.OpenDrawer(jposSettings.getPinNo(), jposSettings.getPulseOnTime(), jposSettings.getPulseOffTime());
		        
		        	 drawerOpened = false;

		        	 drawerStatus = 1;
		        	 sleepForStatusInterval(500);
		         }
		         catch (Exception e) {
		         }
				}
			
		  } catch (JNativeSharedPortException e) {
		  }

	      sleepForStatusInterval(statusTimeDelay);
		}
		jNativeCommonPortReferenceCounter.checkIn(jNativeCommonPort);
    }

    // Pulses the cash drawer with fixed pin and timing values.
    protected synchronized void openDrawer() throws JposException {
        int sendlen = 0;

        try {
        	jNativeCommonPort.OpenDrawer(2, 200, 400);     	

            if (sendlen != 0){
                throw (new JposException(JposConst.JPOS_E_NOSERVICE, "(0)Cash Drawer Open Fail"));
            }
        } catch (Exception e) {
            throw (new JposException(JposConst.JPOS_E_NOSERVICE, "(1)Cash Drawer Open Fail", e));
        }   
    }
    
	// Optionally shorten the status monitor interval after creation;
	// it is never lengthened.
	  public synchronized void setStatusTimeDelay(long statusTimeDelay_) {
	  	// Example: with a delay of 1000, setting 200 gives 200, and a later 500 keeps 200.
	  	// notifyAll ends the current pause so the poll runs sooner.
	  	statusTimeDelay = Math.min(statusTimeDelay, statusTimeDelay_);
	  	notifyAll();
	  }

    public void waitForFitStation(int station, long timeout) throws JposException {
        if (!doWaitForFitStation) {
            return;
        }
    }

    public void waitForStationPaperEmpty(int station, long timeout) throws JposException {
        if (!doWaitForFitStation) {
            return;
        }

    }
    
    //
    // Returns the open state of the printer's cover.
    // 
    public synchronized boolean getCoverOpen() {
        return coverOpen;
    }

    // If no paper is present in the journal station, JrnEmpty is true.
    public synchronized boolean getJrnEmpty() {
        return jrnEmpty;
    }

    // True indicates that the paper on the journal station is near the end.
    public synchronized boolean getJrnNearEnd() {
        return jrnNearEnd;
    }

    // If no paper is present in the receipt station, RecEmpty is true.
    public synchronized boolean getRecEmpty() {
        return recEmpty;
    }

    // True indicates that the paper on the receipt station is near the end.
    public synchronized boolean getRecNearEnd() {
        return recNearEnd;
    }

    // If no paper is present in the slip station, SlpEmpty is true.
    public synchronized boolean getSlpEmpty() {
        return slpEmpty;
    }

    // True indicates that the paper on the slip station is near the end.
    public synchronized boolean getSlpNearEnd() {
        return slpNearEnd;
    }

    // The DrawerOpened property indicates whether the cash drawer is open or
    // closed
    // when a status report has been requested.
    public synchronized boolean getDrawerOpened() {
        return drawerOpened;
    }

    public synchronized int getDrawerStatus() {
	return drawerStatus;
    }

    /**
     * true asks the polling thread to pulse the drawer on its next cycle, and that thread clears
     * the flag after a successful pulse. No notifyAll is sent here.
     */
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
     * @see jpos.CashDrawer#getDrawerOpened()
     */
    public synchronized void waitForDrawerClose() {
        // At most 20 waits of 10000 ms, about 200 s in all. The polling thread clears drawerOpened
        // without notifying, so each wait ends on its timeout or on an unrelated notifyAll. wait
        // releases the monitor while waiting.
        int count = 0;
        while (getDrawerOpened() && (count++) != 20) {
            try {
                this.wait(10000);
            } catch (Exception ex) {
            }
        }
    }

}
