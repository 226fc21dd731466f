/*
 * A fixed-size byte store that tracks how many leading bytes are in use. The add methods write at
 * the current used length, while the set methods and addData(int, ...) write anywhere below the
 * allocated size and raise the used length to cover what they wrote. getData and removeData copy
 * out the used part. The capacity never grows, and writes past it throw IndexOutOfBoundsException.
 */
package com.dravalor.mobilejpos;

public class ByteBuffer
{
	private int		nAllocLen;
	private int		nUsedLen = 0;
	private byte[]	aData;
	
	public ByteBuffer(int nAllocLen)
	{
		this.nAllocLen = nAllocLen;
		
		aData = new byte[nAllocLen];
	}
	
	public void addByte(byte nData)
		throws IndexOutOfBoundsException
	{
		setByte(nUsedLen, nData);
	}

	public void addByte(byte nData, int nRepetitions)
		throws IndexOutOfBoundsException
	{
		setByte(nUsedLen, nData, nRepetitions);
	}

	public void addData(byte[] aData)
		throws IndexOutOfBoundsException
	{
		addData(nUsedLen, aData, 0, aData.length);
	}

	public void addData(byte[] aData, int iSrc, int nLength)
		throws IndexOutOfBoundsException
	{
		addData(nUsedLen, aData, iSrc, nLength);
	}

	/**
	 * Example: with 4 bytes used, writing 3 bytes at index 10 needs 13. Bytes 4 to 9 are zeroed
	 * and the used length becomes 13.
	 */
	public void addData(int iDest, byte[] aData, int iSrc, int nLength)
		throws IndexOutOfBoundsException
	{
		int nNeededLen = iDest + nLength;
		
		if(nNeededLen > nAllocLen)
		
			throw new IndexOutOfBoundsException();
		
		System.arraycopy(aData, iSrc, this.aData, iDest, nLength);
		
		if(nNeededLen > nUsedLen){
			
			for(int i = nUsedLen; i < iDest; i++)
				
				this.aData[i] = 0;
			
			nUsedLen = nNeededLen;
			
		}
		
	}
	
	/**
	 * Unlike addData, this does not clear bytes skipped between the old used length and iByte, so
	 * they may still hold data from before empty().
	 */
	public void setByte(int iByte, byte nData)
		throws IndexOutOfBoundsException
	{
		if(iByte >= nAllocLen)

			throw new IndexOutOfBoundsException();

		if(iByte >= nUsedLen)

			nUsedLen = iByte + 1;
		
		aData[iByte] = nData;
	}
	
	public void setByte(int iStart, byte nData, int nRepetitions)
		throws IndexOutOfBoundsException
	{
		int nNeededLen = iStart + nRepetitions;
		
		if(nNeededLen > nAllocLen)
		
			throw new IndexOutOfBoundsException();
		
		for(int iByte = iStart; iByte < nNeededLen; iByte++)
		
			aData[iByte] = nData;
		
		if(nNeededLen > nUsedLen)
		
			nUsedLen = nNeededLen;
		
	}
	
	/**
	 * Only resets the length; the array is kept and reused.
	 */
	public void empty(){
		
		nUsedLen = 0;
		
	}
	
	public int getAllocatedSize(){
		
		return(nAllocLen);
		
	}
	
	public byte getByte(int iByte)
		throws IndexOutOfBoundsException
	{
		if(iByte >= nUsedLen)
		
			throw new IndexOutOfBoundsException();
		
		return(aData[iByte]);
	}
	
	public byte[] getData(){
		
		byte[] aRC;
		
		try{
			
			aRC = getData(0, nUsedLen);
			
		}
		catch(IndexOutOfBoundsException ioobe){
			
			aRC = new byte[0];
			
		}
		
		return(aRC);
		
	}
	
	/**
	 * Only used bytes can be read, and the result is a new array.
	 */
	public byte[] getData(int iStart, int nLength)
		throws IndexOutOfBoundsException
	{
		int nNeededLen = iStart + nLength;
			
		if(nNeededLen > nUsedLen)
		
			throw new IndexOutOfBoundsException();
		
		byte[] aRC = new byte[nLength];
		
		System.arraycopy(aData, iStart, aRC, 0, nLength);
		
		return(aRC);
		
	}
	
	public int getUsedLength(){
		
		return(nUsedLen);
		
	}
	
	public boolean isEmpty(){
		
		if(nUsedLen == 0)
			return(true);
		else
			return(false);
		
	}
	
	
	/**
	 * Returns a copy of the used bytes and resets the length to 0.
	 */
	public byte[] removeData(){
		
		byte[] aRC;
		
		try{
			
			aRC = getData(0, nUsedLen);
			nUsedLen = 0;
			
		}
		catch(IndexOutOfBoundsException ioobe){
			
			aRC = new byte[0];
			
		}
		
		return(aRC);
		
	}
	
}
