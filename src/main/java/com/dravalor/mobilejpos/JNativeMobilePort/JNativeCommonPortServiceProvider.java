package com.dravalor.mobilejpos.JNativeMobilePort;

/**
 * JNativeCommonPortServiceProvider Interface.
 *
 */
public interface JNativeCommonPortServiceProvider {

	/**
	 * @param timeout long timeout
	 * @param bDevCls boolean bDevCls
	 * @return
	 * @throws JNativeSharedPortException
	 */
	public long claim(long timeout, boolean bDevCls) throws JNativeSharedPortException;
	/**
	 * @throws JNativeSharedPortException
	 */
	public void release() throws JNativeSharedPortException;
	/**
	 * @throws JNativeSharedPortException
	 */
	public void close() throws JNativeSharedPortException;

	/**
	 * @param buffer
	 * @param numBytes
	 * @param timeout
	 * @return
	 * @throws JNativeSharedPortException
	 */
	public int readData(byte[] buffer, int numBytes, long timeout) throws JNativeSharedPortException;
	/**
	 * @param data
	 * @param sizeInBytes
	 * @param timeout
	 * @return
	 * @throws JNativeSharedPortException
	 */
	public int writeData(byte[] data, int sizeInBytes, long timeout) throws JNativeSharedPortException;
	/**
	 * @param timeout
	 * @return
	 * @throws JNativeSharedPortException
	 */
	public int getPrinterStatus(long timeout) throws JNativeSharedPortException;
	/**
	 * @param timeout
	 * @return
	 * @throws JNativeSharedPortException
	 */
	public int getCashDrawerStatus(long timeout) throws JNativeSharedPortException;
	/**
	 * @param PinNo
	 * @param PulseOnTime
	 * @param PulseOffTime
	 * @return
	 * @throws JNativeSharedPortException
	 */
	public int OpenDrawer(long PinNo, long PulseOnTime, long PulseOffTime) throws JNativeSharedPortException;
	/**
	 * @param WaitClosed
	 * @return
	 * @throws JNativeSharedPortException
	 */
	public int WaitForUntilDrawerClose(boolean WaitClosed) throws JNativeSharedPortException;
	/**
	 * @param WaitTime
	 * @return
	 * @throws JNativeSharedPortException
	 */
	public boolean WaitForCompletePrinting(long WaitTime) throws JNativeSharedPortException;
}
