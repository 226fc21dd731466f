/*
 * Describes a wider receipt printer model to the DeviceClass base. The base constructor receives
 * the two boolean options, and the assignments after it set capabilities, dot size, a 576-dot
 * line, a 48-column start width, and the code-page and width lists. The overridden setters check
 * later changes: code pages must be listed, and widths and spacings round up to fixed steps.
 * Widths snap to 38, 48 or 64, and spacings to 24 or 32.
 */
package com.dravalor.mobilejpos;

import jpos.JposConst;
import jpos.JposException;

public class DeviceLKP30 extends DeviceClass {

	public DeviceLKP30(boolean cashDrawer1_, boolean Signal_) {
		// Must come first; each assignment below overwrites the base default for that field.
		super(cashDrawer1_, Signal_);
	
		

        this.recDotHeight = 0.125;
        this.recDotWidth = 0.125;

        this.capSerialPort = true;
        this.capParallelPort = true;
        this.capUSBPort = true;
        this.capEthernetPort = true;
        this.capASBStatus = true;

        this.capNSBStatus = true;
        this.capEnqStatus = true;
        this.capEotStatus = true;
        this.capEscStatus = true;
        this.capHdwrResetDevice = true;
        this.hdwrResetDelay = 2000;     /* 2.0 sec */

        this.capDrawerStatus = true;
        this.capCharacterSet = PTR_CCS_ASCII;
        this.capCoverSensor = true;
        this.capRecPresent = true;
        this.capRecBarCode = true;
        this.capRecBitmap = true;
        this.capRecRaster = true;
        this.capLogoStore = true;
        this.capRecBold = true;
        this.capRecDhigh = true;
        this.capRecDwide = true;
        this.capRecDwideDhigh = true;
        this.capRecEmptySensor = true;
        this.capRecNearEndSensor = true;
        this.capRecRotate180 = true;
        this.capRecUnderline = true;
        this.capRecPapercut = true;
        this.characterSet = 437;
        // Same Cp-prefixed form setCharacterSet writes, giving "Cp437" at start.
        this.characterSetCP = "Cp" + this.characterSet;
        // Tied to the switch in setCharacterSet; adding or removing a code page in one place alone
        // makes the list and the accepted values disagree.
        this.characterSetList = "437,737,772,774,851,852,855,857,858,860,861,862,863,864,865,866,869,874,928,932,949,998,999,1001,1250,1251,1252,2001,3001,3002,3011,3012,3021,3041,3840,3841,3843,3844,3845,3846,3847,3848";
        this.recLineChars = 48;
        this.recLineCharsList = "48,64";
        this.recLineHeight = 24;
        this.recLineSpacing = 30;
        this.recLineWidth = 576;
        this.recDotsToPaperCut = 120;
        this.recDotsToTearBar = 168;
        this.recBarCodeRotationList = "0";
        this.capMatchFirmware = true;
        this.capMemorySwitchSetting= true;
	}

	@Override
	protected void setCharacterSet(int inSetCharacterSet) throws JposException {
	
		// Any unlisted number throws JPOS_E_ILLEGAL before either field changes, so a failed call
		// keeps the current page.
		switch(inSetCharacterSet)
		{
		case 437:
		case 737:
		case 772:
		case 774:
		case 851:
		case 852:
		case 855:
		case 857:
		case 858:
		case 860:
		case 861:
		case 862:
		case 863:
		case 864:
		case 865:
		case 866:
		case 869:
		case 874:
		case 928:
		case 932:
		case 949:
		case 998:
		case 999:
		case   1001:
		case   1250:
		case   1251:
		case   1252:
		case   2001:
		case   3001:
		case   3002:
		case   3011:
		case   3012:
		case   3021:
		case   3041:
		case   3840:
		case   3841:
		case   3843:
		case   3844:
		case   3845:
		case   3846:
		case   3847:
		case   3848:
			this.characterSet = inSetCharacterSet;
			this.characterSetCP = "Cp" + inSetCharacterSet;
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}
	
	}
	
	@Override
	protected void setRecLineChars(int inSetRecLineChars) throws JposException {
	
	    // Rounds a request up to the next step: 30 gives 38, 40 gives 48, and 50 gives 64.
	    if ( inSetRecLineChars <= 38 )
	        this.recLineChars = 38;
	    else if ( inSetRecLineChars <= 48 )
	        this.recLineChars = 48;
	    else if ( inSetRecLineChars <= 64 )
	        this.recLineChars = 64;
	    else
	    {
	    	// Over 64 stores 48 before throwing, so after the exception the width is the
	    	// constructor's start value, not the prior one.
	    	this.recLineChars = 48;
	        throw new JposException(JposConst.JPOS_E_ILLEGAL);
	    }
	
	}
	
	@Override
	protected void setRecLineSpacing(int inSetRecLineSpacing) throws JposException {
	
	    // 24 or less gives 24, 25 through 32 give 32; for example 28 stores 32.
	    if( inSetRecLineSpacing <= 24 )
	        this.recLineSpacing = 24;
	    else if( inSetRecLineSpacing <= 32 )
	        this.recLineSpacing = 32;
	    else
	    {
	    	// Above 32, the spacing is set to 32 and then JPOS_E_ILLEGAL is thrown.
	    	this.recLineSpacing = 32;
	        throw new JposException(JposConst.JPOS_E_ILLEGAL);
	    }
	
	}
}
