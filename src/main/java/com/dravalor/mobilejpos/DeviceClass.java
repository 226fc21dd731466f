/*
 * Holds the capability flags, dot sizes and line metrics of a printer and its cash drawer as
 * protected fields with fixed defaults, and hands them out through getters. The setters for the
 * character set, line characters and line spacing all throw a JposException with JPOS_E_ILLEGAL,
 * so callers can only read those properties. The receipt and slip line counts for the cutter, the
 * tear bar and 90-degree rotation are not stored but worked out on each call by dividing a dot
 * distance by the line spacing, with zero returned whenever that spacing is zero.
 */
package com.dravalor.mobilejpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * <p>
 * Definition of a jpos device-class. It holds the capabilities and line
 * metrics of a device.
 */

public class DeviceClass implements POSPrinterConst, JposConst {

    // Defines ----------------------------------------------------------------
    // Dot sizes per station
    
    protected double  jrnDotHeight = 1.0;
    /**
     * Each dot size starts at 1.0, so until it is changed a dot counts as one unit both high and
     * wide on every station.
     */
    protected double  recDotHeight = 1.0;
    protected double  slpDotHeight = 1.0;
    protected double  jrnDotWidth  = 1.0;
    protected double  recDotWidth  = 1.0;
    protected double  slpDotWidth  = 1.0;

    //Boolean constants for Multi interface 
    protected boolean capSerialPort = false;
    /**
     * Each port capability flag starts false, so a device reports no supported interface until a
     * flag is set.
     */
    protected boolean capParallelPort = false;
    protected boolean capUSBPort = false;
    protected boolean capEthernetPort = false;
    
    // Boolean constants
    protected boolean capASBStatus = false;
    /**
     * Each status-query capability starts false.
     */
    protected boolean capNSBStatus = false;
    protected boolean capEnqStatus = false;
    protected boolean capEotStatus = false;
    protected boolean capEscStatus = false;     //The Paper Status Back, End Of TransIn and   
                                                //  ESC Status Queries will be supported or not.
    protected boolean capHdwrResetDevice = false;   //The device provides the ability to hardware
    protected long    hdwrResetDelay = 0;           //reset and time delay.
    protected boolean capMatchFirmware = false;     //The DirectIO Firmware Downloading will be  
                                                    // support or not. 
    protected boolean capMemorySwitchSetting = false; //The Memory switch setting will be suppports
                                                      // direct IO operations.
    protected boolean capDrawerStatus = false;      //  The cash drawer that connected to the device  
                                                    //can be supported a DrawStatus. true : OK, false : No               
    protected int     capCharacterSet = 0;
    protected boolean capCoverSensor =false;
    protected boolean capJrnPresent = false;
    protected boolean capRecPresent = false;
    protected boolean capSlpPresent = false;
    protected boolean capSlpFullslip = false;
    protected boolean capJrn2Color = false;
    protected boolean capRec2Color = false;
    protected boolean capSlp2Color = false;
    protected boolean capRecBarCode = false;
    protected boolean capSlpBarCode = false;
    protected boolean capRecBitmap = false; 
    protected boolean capSlpBitmap = false;
    protected boolean capRecRaster = false;
    protected boolean capSlpRaster = false;
    protected boolean capLogoStore = false;
    protected boolean capJrnBold = false;
    protected boolean capRecBold = false;
    protected boolean capSlpBold = false;
    protected boolean capJrnDhigh = false;
    protected boolean capRecDhigh = false;
    protected boolean capSlpDhigh = false;
    protected boolean capJrnDwide = false;
    protected boolean capRecDwide = false;
    protected boolean capSlpDwide = false;
    protected boolean capJrnDwideDhigh = false;
    protected boolean capRecDwideDhigh = false;
    protected boolean capSlpDwideDhigh = false;
    protected boolean capJrnEmptySensor = false;
    protected boolean capRecEmptySensor = false;
    protected boolean capSlpEmptySensor = false;
    protected boolean capRecLeft90 = false;
    protected boolean capSlpLeft90 = false;
    protected boolean capJrnNearEndSensor = false;
    protected boolean capRecNearEndSensor = false;
    protected boolean capSlpNearEndSensor = false;
    protected boolean capRecRight90 = false;
    protected boolean capSlpRight90 = false;
    protected boolean capRecRotate180 = false;
    protected boolean capSlpRotate180 = false;
    protected boolean capJrnUnderline = false;
    protected boolean capRecUnderline = false;
    protected boolean capSlpUnderline = false;
    protected boolean capJrnItalic = false;
    protected boolean capRecItalic = false;
    protected boolean capSlpItalic = false;
    protected boolean capRecPapercut = false;
    /**
     * capRecStamp has no initializer, so it takes Java's default of false like the flags above it.
     */
    protected boolean capRecStamp;
    // ------------------------------------------------------------------------
    protected int    characterSet = 0;
    /**
     * getCP returns characterSetCP whenever characterSet is not PTR_CS_ASCII; it starts empty.
     */
    protected String characterSetCP ="";
    protected String characterSetList = "";
    protected boolean coverOpen = false;
    
    /**
     * The line character counts start at 0 and can only be read here, since their setters always
     * throw.
     */
    protected int jrnLineChars = 0;
    protected int recLineChars = 0;
    protected int slpLineChars = 0;
    
    protected boolean jrnLetterQuality = false;
    protected boolean recLetterQuality = false;
    protected boolean slpLetterQuality = false;

	/**
	 * The line character lists start as empty strings and have only getters.
	 */
	protected String jrnLineCharsList = "";
	protected String recLineCharsList = "";
	protected String slpLineCharsList = "";

    /**
     * Heights, spacings and widths start at 0; with a zero spacing each derived line count below
     * returns 0 instead of dividing.
     */
    protected int    jrnLineHeight  = 0;
    protected int    recLineHeight  = 0;
    protected int    slpLineHeight  = 0;
    protected int    jrnLineSpacing = 0;
    protected int    recLineSpacing = 0;
    protected int    slpLineSpacing = 0;
    protected int    jrnLineWidth   = 0;
    protected int    recLineWidth   = 0;
    protected int    slpLineWidth   = 0    ;
    protected int recLineWidthRotate90 = 0;
    protected int slpLineWidthRotate90 = 0;
    protected int recLineCharsRotate90 = 0;
    protected int slpLineCharsRotate90 = 0;
    /**
     * These two are distances in dots; getRecLinesToPaperCut and getRecLinesToTearBar turn them
     * into whole line counts.
     */
    protected int recDotsToPaperCut = 0;
    protected int recDotsToTearBar = 0;
    protected int    slpMaxDots = 0;
	protected String recBarCodeRotationList ="";
	protected String slpBarCodeRotationList ="";
    protected boolean capConcurrentJrnRec = false;
    protected boolean capConcurrentJrnSlp = false;
    protected boolean capConcurrentRecSlp = false;
	protected String fontTypefaceList = "";
	/**
	 * mapMode starts at PTR_MM_DOTS, the same value resetState puts back.
	 */
	protected int mapMode = PTR_MM_DOTS;
    protected int rotateSpecial = PTR_RP_NORMAL;
    protected int slpLinesNearEndToEnd = 0;
    protected boolean drawerOpened = false;

    /**
     * main constructor
     */
    public DeviceClass(boolean cashDrawer1_, boolean Signal_) {
	 }

    protected void resetState() {
        // Only mapMode is restored; every other field keeps its current value.
        mapMode = PTR_MM_DOTS; // Default value
    }

    protected int getCapCharacterSet() throws JposException {
        return capCharacterSet;
    }

    protected  int getCharacterSet() throws JposException {
		return characterSet;
    }

    // The CharacterSet property can't be changed on this device.
	protected void setCharacterSet(int characterSet) throws JposException {
		// Always throws, whatever the argument, so CharacterSet stays read-only.
		throw new JposException(JPOS_E_ILLEGAL);
    }
    
	protected  String getCP() throws JposException {
		// Example: with characterSet equal to PTR_CS_ASCII the result is "US-ASCII" whatever
		// characterSetCP holds; with any other value it is characterSetCP, which is "" by default.
		return characterSet == PTR_CS_ASCII ? "US-ASCII" : characterSetCP;
	}
    
	protected  String getCharacterSetList() throws JposException {
		return characterSetList;
    }

    /**
     * Some getters are synchronized and others are not; the synchronized ones share the instance
     * lock with the derived line-count methods.
     */
    protected synchronized int getJrnLineChars() throws JposException {
        return jrnLineChars;
    }

	protected  void setJrnLineChars(int jrnLineChars) throws JposException {
		// Always throws, so JrnLineChars can't be changed.
		throw new JposException(JPOS_E_ILLEGAL);
    }

    protected synchronized int getRecLineChars() throws JposException {
        return recLineChars;
    }

	protected  void setRecLineChars(int recLineChars) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
    }

    protected synchronized int getRecLineWidth() throws JposException {
        return recLineWidth;
    }

    protected synchronized int getSlpLineChars() throws JposException {
        return slpLineChars;
    }

	protected  void setSlpLineChars(int slpLineChars) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
    }



	protected  String getJrnLineCharsList() throws JposException {
		return jrnLineCharsList;
    }

	protected  String getRecLineCharsList() throws JposException {
		return recLineCharsList;
    }

	protected  String getSlpLineCharsList() throws JposException {
		return slpLineCharsList;
    }

	protected  int getJrnLineHeight() throws JposException {
		return jrnLineHeight;
	}

	protected  int getRecLineHeight() throws JposException {
		return recLineHeight;
    }

	protected  int getSlpLineHeight() throws JposException {
		return slpLineHeight;
    }

    protected synchronized int getJrnLineSpacing() throws JposException {
        return jrnLineSpacing;
    }

	protected  void setJrnLineSpacing(int jrnLineSpacing) throws JposException {
		// Line spacing is read-only like the line character counts; each of the three spacing
		// setters always throws.
		throw new JposException(JPOS_E_ILLEGAL);
    }

    protected synchronized int getRecLineSpacing() throws JposException {
        return recLineSpacing;
    }

	protected  void setRecLineSpacing(int recLineSpacing) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
    }

    protected synchronized int getSlpLineSpacing() throws JposException {
        return slpLineSpacing;
    }

	protected  void setSlpLineSpacing(int slpLineSpacing) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
    }

	protected  String getRecBarCodeRotationList() throws JposException {
		return recBarCodeRotationList;
    }

	protected  String getSlpBarCodeRotationList() throws JposException {
		return slpBarCodeRotationList;
    }
    
    // Lines needed to reach the cutter, rounded up.
    protected synchronized int getRecLinesToPaperCut() {
    	int rtn = 0;
        // Returning 0 here keeps the integer division below from throwing ArithmeticException when
        // no spacing is set.
        if (recLineSpacing == 0) {
            return 0;
        }
        // Ceiling division: with 100 dots to the cutter and a spacing of 30, 100 % 30 is 10, so
        // the result is 100 / 30 + 1 = 4 lines; with 90 dots the remainder is 0 and the result is
        // 3.
        if ((recDotsToPaperCut % recLineSpacing) != 0) {
            rtn = recDotsToPaperCut / recLineSpacing + 1;
        } else {
            rtn = recDotsToPaperCut / recLineSpacing;
        }
        return rtn;    	
    }

    // Lines needed to reach the tear bar, rounded up.
    protected synchronized int getRecLinesToTearBar() {
        int rtn = 0;
        if (recLineSpacing == 0) {
            return 0;
        }
        // Same rounding up as for the cutter: 50 dots to the tear bar at a spacing of 24 leaves a
        // remainder of 2, giving 50 / 24 + 1 = 3 lines.
        if ((recDotsToTearBar % recLineSpacing) != 0) {
            rtn = recDotsToTearBar / recLineSpacing + 1;
        } else {
            rtn = recDotsToTearBar / recLineSpacing;
        }
        return rtn;
    }

    protected synchronized int getRecLinesRotate90() {
        if (recLineSpacing == 0) {
            return 0;
        }
    	// Unlike the two methods above this rounds down: a rotated width of 500 dots at a spacing
    	// of 30 gives 16 lines, and the remainder of 20 dots is dropped.
    	return recLineWidthRotate90 / recLineSpacing;
    }

    protected synchronized int getSlpLinesRotate90() {
        if (slpLineSpacing == 0) {
            return 0;
        }
    	// Uses the slip's own spacing and rotated width, rounding down the same way, and returns 0
    	// when slpLineSpacing is 0.
    	return slpLineWidthRotate90 / slpLineSpacing;
    }

}
