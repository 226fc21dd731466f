/*
 * Turns a string that mixes plain text with escape sequences into raw bytes written into a
 * caller-supplied array. An escape sequence is byte 27, then '|', then an optional '!', digits and
 * lower-case letters in any order, and finally one upper-case letter. parseProcessData walks the
 * string and copies plain characters; for each escape it builds a four-value key that
 * validateEscSequence looks up in JPOSEsc. The matching row index selects the row of DeviceEsc
 * that getActualEscSequence copies out, followed by any parameter bytes derived from the digits.
 * Each method that writes bytes returns the next free index in the output array.
 */
package com.dravalor.mobilejpos;

import jpos.JposConst;
import jpos.JposException;

public class ParseData {
	/**
	 * Each row is a lookup key: the upper-case letter, the first and second lower-case letters (0
	 * when absent), and 1 if digits were given or 0 if not. Row order matters because it is the
	 * index into DeviceEsc, and the first matching row wins.
	 */
	byte[][] JPOSEsc = {{0x41, 0, 0, 1},    {0x41, 0x63, 0, 0},    {0x41, 0x72, 0, 0},
            {0x42, 0, 0, 0},
            {0x43, 0, 0, 1},    {0x43, 0x62, 0, 0},     {0x43, 0x75, 0, 1},
            {0x43, 0x72, 0x76, 0},
            {0x46, 0, 0,1},    {0x4E, 0, 0, 0},   {0x50, 0x0, 0, 1},    {0x50, 0x66, 0, 1},
            {0x52, 0x0, 0, 1},    {0x54, 0x66, 0x0, 1},
            {0x43, 0x69, 0x0, 0},    {0x43, 0x66, 0x0, 1},    {0x43, 0x68, 0x0, 1},
            {0x43, 0x76, 0x0, 1},    {0x43, 0x72, 0x0, 1},    {0x43, 0x73, 0x0, 1},
            {0x43, 0x74, 0x62, 0},    {0x43, 0x74, 0x70, 0},
            {0x45, 0, 0, 1},
            {0x46, 0x72, 0, 1},
            {0x46, 0x75, 0, 1},
            {0x4C, 0x62, 0x0, 0},
            {0x4C, 0x74, 0x0, 0},    {0x4C, 0x73, 0x0, 0},
            {0x50, 0x73, 0, 1},    {0x50, 0x0, 0x0, 0},    {0x50, 0x66, 0x0, 0},
            {0x43, 0x75, 0x0, 0},
            {0x42, 0, 0, 1}
            };

	/**
	 * Parallel to JPOSEsc: both tables have 33 rows, so any index the lookups return is valid
	 * here. An empty row emits no bytes of its own; any output for that index then comes only from
	 * the numeric-parameter handling.
	 */
	byte[][] DeviceEsc = {
			{0x1B, 0x61, 0x30},				// 0
			{0x1B, 0x61, 0x31},				// 1
			{0x1B, 0x61, 0x32},				// 2
			{0x1D, 0x2F, 0x30},				// 3
			{0x1B, 0x21},					// 4
			{0x1B, 0x45, 0x31},				// 5
			{0x1B, 0x2D},					// 6
			{0x1D, 0x42, 0x31},				// 7
			{0x1B, 0x4A},					// 8
			{0x1B, 0x21, 0x40},				// 9
			{0x1D, 0x56},                  // 10
			{0x1D, 0x56},                  // 11
			{},                            // 12
			{0x1B, 0x4D},					// 13
			{},                            // 14
			{},								// 15
			{0x1B, 0x21, 0x60},				// 16
			{0x1B, 0x21, 0x50},				// 17
			{},                            // 18
			{},                            // 19
			{},                            // 20
			{},                            // 21
			{},								// 22
			{},								// 23
			{},								// 24
			{},								// 25
			{},								// 26
			{},								// 27
			{},								// 28
			{0x1D, 0x56, 0x31},
			{0x1D, 0x56, 0x31},
			{0x1B, 0x2D, 0x31},
			{0x1C, 0x70, 0x01, 0x30},
			};

	/**
	 * Returns the number of bytes written to bData. bData is not bounds-checked, so it must be
	 * large enough for the whole result, or an ArrayIndexOutOfBoundsException is thrown. An
	 * invalid escape throws JposException, and bytes already written are left in place.
	 */
	public int  parseProcessData(String sData,byte[] bData, int nSize) throws JposException	{
		int iData = 0, iEsc = 0;
		int nLetter = 0, nNumber = 0, nFlag = 0;
		int iLen = sData.length();
		byte nUpperLetter = 0, nLowerLetter1 = 0, nLowerLetter2 = 0, nData = 0, nEsc=0;
		int seq=0;
		boolean bDisable = false;
		// The incoming nSize value is discarded, so output always starts at index 0.
		nSize = 0;

		while(iData < iLen )	{
			// Only the low 8 bits of each char are kept; for example char 0x141 becomes byte 0x41.
			nData = (byte) (sData.charAt(iData) & 0xff);
			switch(nData)	{
			case 10:
				nSize = addLF(bData,nSize);
				iData++;
				break;
			case 13:
				// A 13 followed by '\n' emits nothing, because the following 10 produces the line
				// feed. So "a\r\nb" yields a, 10, b (3 bytes), and a lone 13 yields one byte 10.
				if(iData + 1 >= iLen || sData.charAt(iData + 1) != '\n')	{
					nSize = addLF(bData,nSize);
				}
				iData++;
				break;
			case 27:
				// Per-sequence state is reset so that letters, digits or '!' from a previous
				// escape cannot leak into this one.
				nLetter = 0; nUpperLetter=0; nLowerLetter1=0; nLowerLetter2=0; nNumber = 0; nFlag=0; bDisable = false;
				// Scanning starts past the 27 and the '|'.
				iEsc = iData + 2;
				// A 27 not followed by '|' is copied through as an ordinary byte.
				if(iData + 1 >= iLen || (byte)sData.charAt(iData + 1) != '|')	{
					nSize = addNormalData(nData,bData,nSize);
					iData++;
					break;
				}
				// an escape sequence ends with its upper-case letter
				while(nLetter != 3)	{
					if(iEsc >= iLen)	break;
					nEsc = (byte)sData.charAt(iEsc);
					iEsc++;
					// '!' sets the disable flag, which later replaces the last emitted table byte
					// with 0x30.
					if(nEsc == '!')	{
						bDisable = true;
						continue;
					}
					// Digits accumulate in decimal wherever they appear in the sequence, so "1a2"
					// gives nNumber 12 with nFlag 1.
					if(nEsc >= '0' && nEsc <= '9')	{
						nFlag=1;
						nNumber *= 10;
						nNumber += nEsc - '0';
						continue;
					}
					else if(nEsc >= 'a' && nEsc <= 'z')	{
						if(nLetter == 0)	{
							nLowerLetter1 = nEsc;
							nLetter = 1;
							continue;
						}
						// A third lower-case letter overwrites the second; only two are kept.
						nLowerLetter2 = nEsc;
						nLetter = 2;
						continue;
					}
					else if(nEsc >= 'A' && nEsc <= 'Z')	{
						nUpperLetter = nEsc;
						// iData moves just past the terminating upper-case letter, so parsing
						// resumes at the next character after the sequence.
						iData = iEsc;
						nLetter = 3;
						continue;
					}
					else	{
						// Any other character aborts the sequence. nData still holds 27, so that
						// byte is emitted and the index advances by one; the '|' and the following
						// characters are then re-read as ordinary input.
						nSize = addNormalData(nData,bData,nSize);
						iData++;
						nLetter = -1;	// not an escape sequence: the rest is plain data
						break;
					}
				}
				if(nLetter < 0)	break;
				// For example, "27 | 2 x Y" produces the key (Y, x, 0, 1) with nNumber 2. If no
				// row matches, -1 is returned and an exception is thrown below.
				seq = validateEscSequence(nUpperLetter,nLowerLetter1,nLowerLetter2,nFlag);
				if(seq >= 0)	{
					nSize = getActualEscSequence(seq,bDisable,bData,nSize,nFlag,nNumber,sData,iData);
					// For row 12, the input index also moves forward by the parsed number.
					if(seq == 12)
						iData += nNumber;
				}
				else	{
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
				}
				break;
			default:
				nSize = addNormalData(nData,bData,nSize);
				iData++;
				break;
			}
		}
		return nSize;
	}

	/**
	 * Stores one byte at index size and returns size + 1.
	 */
	public int addNormalData(byte nByte, byte[] bArray, int size)	{
		bArray[size] = nByte;
		size++;
		return size;
	}

	/**
	 * Stores byte 10 at index size and returns size + 1.
	 */
	public int addLF(byte[] bArray, int size)	{
		bArray[size] = 10;
		size++;
		return size;
	}

	/**
	 * Linear scan that returns the index of the first row whose four values equal the arguments,
	 * or -1 if none match.
	 */
	public int validateEscSequence(byte nUpper, byte nLower1, byte nLower2, int nNumFlag)	{
		int iArr = 0, valid = 0,ArrLen = 0;

		ArrLen = JPOSEsc.length;

		for(iArr = 0; iArr < ArrLen; iArr ++)	{
			if(nUpper == JPOSEsc[iArr][0] && nLower1 == JPOSEsc[iArr][1] &&
					nLower2 == JPOSEsc[iArr][2] && nNumFlag == JPOSEsc[iArr][3])	{
				valid = 1;
				break;
			}

		}
		if(valid == 0)	{
			iArr = -1;
		}
		return iArr;
	}

	/**
	 * Copies DeviceEsc[Escseq] into bArray starting at size, then appends parameter bytes when
	 * numFlag is 1. Returns the new end index. Ipstr and cntIpstr do not affect the result.
	 */
	public int getActualEscSequence(int Escseq, boolean bEscDisable, byte[] bArray, int size, int numFlag, int nNum,String Ipstr,int cntIpstr) throws JposException
	{
		int i, j ;
		j = DeviceEsc[Escseq].length;
		for( i = 0; i < j; i++)	{
			bArray[i+size] = DeviceEsc[Escseq][i];
		}
		size +=j;
		// The last copied byte is overwritten rather than a new byte being appended, so the size
		// is unchanged. An empty row is left alone because there is no byte to replace.
		if(bEscDisable && j > 0)	{
			bArray[size-1] = 0x30;
		}
		// append the parameter byte(s) derived from the numeric argument
		if(numFlag == 1)	{
			// For row 4, values 1 to 4 map to 64, 96, 80 and 112; for example nNum 3 appends 80.
			// Any other value throws.
			if(Escseq ==4)	{
				if(nNum ==1)	{
					bArray[size] = 64;
					size++;
				}
				else if(nNum ==2)	{
					bArray[size] = 96;
					size++;
				}
				else if(nNum ==3)	{
					bArray[size] = 80;
					size++;
				}
				else if(nNum ==4)	{
					bArray[size] = 112;
					size++;
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq ==6)	{
				// Row 6 maps 0 to 48, 1–127 to 49 and 128–255 to 50; for example 200 gives 50.
				// Negative values and values above 255 throw. Exactly one byte is appended.
				if(nNum > 0 && nNum <= 0x7f)	{
					bArray[size] = 49;
                }
				else if(nNum >=0x80 && nNum <= 0xff)	{
					bArray[size] = 50;
				}
				else if(nNum == 0)    {
					bArray[size] = 48;
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				size++;
			}
			else if(Escseq==8)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
				}
				else
				{
				// Row 8 appends the number itself; for example 200 is stored as (byte)200, which
				// is -56.
				bArray[size] =(byte)nNum;
				size++;
				}

			}
			else if(Escseq==10)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				else
				{
					// Row 10 appends the fixed byte 49 for any number from 0 to 255.
					bArray[size] =49;
					size++;
				}

			}
			else if(Escseq==11)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				else
				{
					// Row 11 appends the two bytes 66 and 48 for any number from 0 to 255.
					bArray[size] =66;
					size++;
					bArray[size]=48;
					size++;
				}

			}
			else if(Escseq == 12)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
			else if(Escseq == 13)
			{
				// Row 13 appends 48 for 0 and 49 for positive numbers; negative values append
				// nothing and do not throw.
				if(nNum == 0)
				{
					bArray[size] = 48;
					size++;
				}
				else if (nNum > 0) {
					bArray[size] = 49;
					size++;
				}
			}
			else if(Escseq==15)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==16)
			{
				// Rows 16 and 17 only range-check the number and append no parameter byte.
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq==17)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq==18)
			{
				// Rows 12, 15, 18, 19, 22, 23, 24 and 28 reject any numeric argument. Other rows
				// with digits ignore the number.
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==19)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
			else if(Escseq==22)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==23)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==24)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}

			else if(Escseq==28)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
		}
		return size;
	}

	/**
	 * Same lookup as validateEscSequence: returns the first matching row index, or -1. It never
	 * throws despite its signature.
	 */
	public int validatePrinterSequence(byte nUpper, byte nLower1, byte nLower2, int nNumFlag) throws JposException	{
			int iArr = 0, valid = 0,ArrLen = 0;

			ArrLen = JPOSEsc.length;

			for(iArr = 0; iArr < ArrLen; iArr ++)	{
				if(nUpper == JPOSEsc[iArr][0] && nLower1 == JPOSEsc[iArr][1]
					&& nLower2 == JPOSEsc[iArr][2] && nNumFlag == JPOSEsc[iArr][3])	{
					valid = 1;
					break;
				}

			}
			if(valid == 0)	{
				iArr = -1;
			}
			return iArr;
	}

	/**
	 * Same emission as getActualEscSequence without the input-string arguments, including the
	 * disable byte and the per-row parameter rules.
	 */
	public int getActualPrinterCommand(int Escseq, boolean bEscDisable, byte[] bArray, int size, int numFlag, int nNum) throws JposException{
		int i, j ;
		j = DeviceEsc[Escseq].length;
		for( i = 0; i < j; i++)	{
			bArray[i+size] = DeviceEsc[Escseq][i];
		}

		size +=j;

		if(bEscDisable && j > 0)	{
			bArray[size-1] = 0x30;
		}

		if(numFlag == 1)	{

			if(Escseq ==4)	{

				if(nNum ==1)	{
					bArray[size] = 64;
					size++;
				}
				else if(nNum ==2)	{
					bArray[size] = 96;
					size++;
				}
				else if(nNum ==3)	{
					bArray[size] = 80;
					size++;
				}
				else if(nNum ==4)	{
					bArray[size] = 112;
					size++;
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq ==6)	{

				if(nNum > 0 && nNum <= 0x7f)	{
					bArray[size] = 49;
                }
				else if(nNum >=0x80 && nNum <= 0xff)	{
					bArray[size] = 50;
				}
				else if(nNum == 0)    {
					bArray[size] = 48;
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				size++;
			}
			else if(Escseq==8)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
				}
				else
				{
				bArray[size] =(byte)nNum;
				size++;
				}

			}
			else if(Escseq==10)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				else
				{
					bArray[size] =49;
					size++;
				}

			}
			else if(Escseq==11)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				else
				{
					bArray[size] =66;
					size++;
					bArray[size]=48;
					size++;
				}

			}
			else if(Escseq == 12)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
			else if(Escseq == 13)
			{
				if(nNum == 0)
				{
					bArray[size] = 48;
					size++;
				}
				else if (nNum > 0) {
					bArray[size] = 49;
					size++;
				}
			}
			else if(Escseq==15)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==16)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq==17)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq==18)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==19)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
			else if(Escseq==22)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==23)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==24)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}

			else if(Escseq==28)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
		}

		return size;
	}

	/**
	 * Combines the lookup and the emission in one call. The row is chosen with nNumFlag, while
	 * parameter bytes depend on the separate numFlag argument.
	 */
	public int CheckCommandAndGetPrinterCommand(byte nUpper, byte nLower1, byte nLower2, int nNumFlag, boolean bEscDisable, byte[] bArray, int size, int numFlag, int nNum) throws JposException	{

		int i, j ;
		int Escseq=0;
		int iArr = 0, valid = 0,ArrLen = 0;

		ArrLen = JPOSEsc.length;

		for(iArr = 0; iArr < ArrLen; iArr ++)	{
			if(nUpper == JPOSEsc[iArr][0] && nLower1 == JPOSEsc[iArr][1]
				&& nLower2 == JPOSEsc[iArr][2] && nNumFlag == JPOSEsc[iArr][3])	{
				Escseq = iArr;
				valid = 1;
				break;
			}

		}
		// With no matching row it throws before touching bArray, so nothing is written.
		if(valid == 0)	{
			Escseq = -1;
			throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
		}
		j = DeviceEsc[Escseq].length;
		for( i = 0; i < j; i++)	{
			bArray[i+size] = DeviceEsc[Escseq][i];
		}

		size +=j;

		if(bEscDisable && j > 0)	{
			bArray[size-1] = 0x30;
		}

		if(numFlag == 1)	{

			if(Escseq ==4)	{

				if(nNum ==1)	{
					bArray[size] = 64;
					size++;
				}
				else if(nNum ==2)	{
					bArray[size] = 96;
					size++;
				}
				else if(nNum ==3)	{
					bArray[size] = 80;
					size++;
				}
				else if(nNum ==4)	{
					bArray[size] = 112;
					size++;
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq ==6)	{

				if(nNum > 0 && nNum <= 0x7f)	{
					bArray[size] = 49;
                }
				else if(nNum >=0x80 && nNum <= 0xff)	{
					bArray[size] = 50;
				}
				else if(nNum == 0)    {
					bArray[size] = 48;
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				size++;
			}
			else if(Escseq==8)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				else
				{
				bArray[size] =(byte)nNum;
				size++;
				}

			}
			else if(Escseq==10)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				else
				{
					bArray[size] =49;
					size++;
				}

			}
			else if(Escseq==11)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
				else
				{
					bArray[size] =66;
					size++;
					bArray[size]=48;
					size++;
				}

			}
			else if(Escseq == 12)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
			else if(Escseq == 13)
			{
				if(nNum == 0)
				{
					bArray[size] = 48;
					size++;
				}
				else if (nNum > 0) {
					bArray[size] = 49;
					size++;
				}
			}
			else if(Escseq==15)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==16)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq==17)
			{
				if(nNum < 0||nNum > 0xff){
					throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

				}
			}
			else if(Escseq==18)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==19)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
			else if(Escseq==22)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==23)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");
			}
			else if(Escseq==24)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}

			else if(Escseq==28)
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST," Invalid Escape Sequence");

			}
		}

		return size;
	}

}
