/*
 * A JavaPOS cash drawer service with no device connection of its own. open creates a
 * POSPrinterService that shares the same JposSettings, and almost every state, power and drawer
 * call is passed on to it. open must therefore run before those calls, since posPrinterService is
 * null until then. The statistics and status capabilities report false, and their methods do
 * nothing; checkHealth, directIO and deleteInstance are empty.
 */
package com.dravalor.mobilejpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.CashDrawerService12;
import jpos.services.CashDrawerService13;
import jpos.services.CashDrawerService14;
import jpos.services.CashDrawerService15;
import jpos.services.CashDrawerService16;
import jpos.services.CashDrawerService17;
import jpos.services.CashDrawerService18;
import jpos.services.EventCallbacks;

public class CashDrawerService implements JposServiceInstance, BaseService, CashDrawerService12, CashDrawerService13, CashDrawerService14, CashDrawerService15, CashDrawerService16, CashDrawerService17, CashDrawerService18, JposConst{
	private POSPrinterService posPrinterService;
	private JposSettings jposSettings;
	private boolean claimed;
	private boolean cashDrawer1;
	
	private String deviceServiceDescription = "JPOS CashDrawer Service - CashDrawerService14";
	private int deviceServiceVersion = 1004013;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	private String logicalName;
	
	/**
	 * Reads the device name and description from the shared settings once, and the getters return
	 * those stored values.
	 */
	public CashDrawerService(JposSettings jposSettings_){
		jposSettings = jposSettings_;		  
		physicalDeviceName = jposSettings.getPhysicalDeviceName();
		physicalDeviceDescription = jposSettings.getPhysicalDeviceDescription();		
	}
	
	public void deleteInstance() throws JposException {}
	public String getCheckHealthText() throws JposException { return ""; }
	public synchronized boolean getClaimed() throws JposException { return claimed; }
	/**
	 * When the settings' prtopened flag is set, reports enabled without asking the printer
	 * service; otherwise it returns the printer service's own flag.
	 */
	public synchronized boolean getDeviceEnabled() throws JposException { return jposSettings.prtopened ? true : posPrinterService.getDeviceEnabled(); }
	public synchronized void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		posPrinterService.setDeviceEnabled(deviceEnabled);
	}
	public String getDeviceServiceDescription() throws JposException { return deviceServiceDescription; }
	public int getDeviceServiceVersion() throws JposException { return deviceServiceVersion; }
	public synchronized boolean getFreezeEvents() throws JposException { return posPrinterService.getFreezeEvents(); }
	public synchronized void setFreezeEvents(boolean freezeEvents_) throws JposException { posPrinterService.setFreezeEvents(freezeEvents_); }
	public String getPhysicalDeviceDescription() throws JposException { return physicalDeviceDescription; }
	public String getPhysicalDeviceName() throws JposException {  return physicalDeviceName; }
	public synchronized int getState() throws JposException { return posPrinterService.getState(); }
	/**
	 * Claims through the printer service, then checks the settings' cash drawer claim flag. If
	 * that flag is false, the claim fails with JPOS_E_NOSERVICE and claimed stays unchanged.
	 */
	public void claim(int timeout_) throws JposException {
		posPrinterService.claim(timeout_);
		if(!jposSettings.getCDSClaimed())
			throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.");
		else
			claimed = true;
	}
	/**
	 * Passes close on to the printer service and leaves the claimed flag as it is.
	 */
	public synchronized void close() throws JposException { posPrinterService.close(); }
	public synchronized void checkHealth(int level) throws JposException {}
	public void directIO(int command, int[] data, Object object) throws JposException {}
	
	public synchronized void open(String logicalName_, EventCallbacks cb_) throws JposException{
		logicalName = logicalName_;
		// Each open builds a new printer service with the true flag and resets claimed to false.
		posPrinterService = new POSPrinterService(jposSettings,true);
	    posPrinterService.open(logicalName_, cb_);
		claimed = false;
	}
	
	/**
	 * notifyAll wakes any thread waiting on this service's monitor once the claim is given up.
	 */
	public synchronized void release() throws JposException {
		posPrinterService.release();
		claimed = false;
		notifyAll();
	}
	
	public synchronized boolean getDrawerOpened() throws JposException { return posPrinterService.getDrawerOpened(); }
	public synchronized void openDrawer() throws JposException { posPrinterService.openDrawer(); }
	/**
	 * Ignores the beep arguments and leaves the waiting entirely to the printer service.
	 */
	public synchronized void waitForDrawerClose(int beepTimeout_, int beepFrequency_, int beepDuration_, int beepDelay_)	throws JposException { posPrinterService.waitForDrawerClose(); }
	public int getCapPowerReporting() throws JposException { return posPrinterService.getCapPowerReporting(); }
	public boolean getCapStatisticsReporting() throws JposException { return false;	}
	public boolean getCapUpdateStatistics() throws JposException { return false; }
	public synchronized void resetStatistics(String s) throws JposException	{}
	public synchronized void retrieveStatistics(String as[]) throws JposException {}
	public synchronized void updateStatistics(String s) throws JposException {}
	public boolean getCapStatusMultiDrawerDetect() throws JposException { return false; }
	public boolean getCapStatus() throws JposException { return false;	}
	public synchronized int getPowerNotify() throws JposException { return posPrinterService.getPowerNotify(); }
	public synchronized void setPowerNotify(int powerNotify_) throws JposException { posPrinterService.setPowerNotify(powerNotify_); }
	public synchronized int getPowerState() throws JposException { return posPrinterService.getPowerState(); }
}
