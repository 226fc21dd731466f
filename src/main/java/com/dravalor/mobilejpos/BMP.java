/*
 * Reads a BMP file and turns it into printer dot bytes. bitmapHandling parses and checks the
 * headers, maps each palette entry to black or white, and loads the pixel rows top-first into
 * dData. ConvertBMPtoThermal then expands those rows to one int per pixel in bitArray, and
 * translateBits or translateBits4Dot packs each 8 vertically adjacent pixels into a value of 0 to
 * 255. The steps share instance fields, so the later methods need an instance that
 * bitmapHandling's steps have already filled.
 */
package com.dravalor.mobilejpos;

import java.io.FileInputStream;

//Read BMP and Get Bit
public class BMP {
    /**
     * Fills a fresh BMP rather than this one. widthHeight needs two slots and receives the pixel
     * width and height. IsThermalPrinter picks column-by-column output; false gives band-by-band
     * output.
     */
    public int[] bitmapHandling(String filename,int widthHeight[], boolean IsThermalPrinter) throws Exception {
        BMP bmp = new BMP();      
        FileInputStream filein = new FileInputStream(filename);
        try {
            // The two header reads leave the stream at byte 0x36 (14 + 40), which is where the
            // palette read below starts.
            filein.read(bmp.bitmapfileHeader, 0, bmp.bitmapfileheaderlen);
            filein.read(bmp.bitmapInfoHeader, 0, bmp.bitmapinfoheaderlen);
            filein.read(bmp.bitmapfilePalet, 0, bmp.bitmapfileheaderlen);
        }
        catch (Exception e) {
        }
        if (bmp.bitmapfileHeader[0] == 0x42 && bmp.bitmapfileHeader[1] == 0x4d) {
           bmp.bitmapfilesize = bmp.constructInt(bmp.bitmapfileHeader, 2);
        }
        // These are little-endian fields at fixed offsets: the data offset at 0xa of the file
        // header, and width 0x4, height 0x8, bits per pixel 0xe and image size 0x14 of the info
        // header.
        bmp.bitmapfileoffset = bmp.constructInt(bmp.bitmapfileHeader, 0xa);
        bmp.bitmapwidth = bmp.constructInt(bmp.bitmapInfoHeader, 0x4);
        widthHeight[0] = bmp.bitmapwidth;
        bmp.bitmapheight = bmp.constructInt(bmp.bitmapInfoHeader, 0x8);
        widthHeight[1] = bmp.bitmapheight;
        bmp.bitMapPlane = constructShort(bmp.bitmapInfoHeader, 0xc);
        bmp.bitMapBitCount = constructShort(bmp.bitmapInfoHeader, 0xe);
        bmp.bitmapimageSize = bmp.constructInt(bmp.bitmapInfoHeader, 0x14);
        bmp.bitmapfilePaletSize = bmp.constructInt(bmp.bitmapInfoHeader, 0x20);
        if (bmp.bitmapimageSize == 0) {     // allowed for uncompressed bitmaps: rows of 4-byte multiples
        	// Example: 100 pixels at 1 bit gives (100 + 31) / 32 = 4 words, so 16 bytes per row
        	// and 800 bytes for 50 rows.
        	bmp.bitmapimageSize = ((bmp.bitmapwidth * bmp.bitMapBitCount + 31) / 32) * 4 * bmp.bitmapheight;
        }
        long fileLength = filein.getChannel().size();
        // A positive height keeps the divisions below away from zero and rejects top-down bitmaps.
        // The pixel data must start after the 54 header bytes and fit inside the file.
        if (bmp.bitmapheight <= 0
                || bmp.bitmapfileoffset < 0x36 || bmp.bitmapfileoffset > fileLength
                || bmp.bitmapimageSize < 0 || bmp.bitmapimageSize > fileLength - bmp.bitmapfileoffset) {
            filein.close();
            throw new Exception("Invalid bitmap header: " + filename);
        }
        bmp.byteRequiredInWidth = bmp.bitmapimageSize / bmp.bitmapheight;
        // Counts 8-row bands, rounded up: 50 rows give 6 full bands plus one partial band, so 7.
        bmp.byteRequiredInHeight = bmp.bitmapheight / 8;
        if ((bmp.bitmapheight % 0x8) != 0x0) {
        	++bmp.byteRequiredInHeight;
        }
        // The bytes between the headers and the pixel data are taken as the palette, 4 per entry
        // in blue, green, red order. An offset of 62 gives 8 bytes, which is two entries.
        bmp.noOfPalBytes = bmp.bitmapfileoffset - 0x36;     // read palette data
        bmp.palData = new byte[bmp.noOfPalBytes];
        filein.read(bmp.palData, 0, bmp.noOfPalBytes);
        bmp.palArray = new int[bmp.noOfPalBytes / 4];
        for (int con = 0; con < (bmp.noOfPalBytes / 4); con++) {
        	bmp.RED = bmp.palData[con * 4 + 2] & 0xFF;
        	bmp.GREEN = bmp.palData[con * 4 + 1] & 0xFF;
        	bmp.BLUE = bmp.palData[con * 4 + 0] & 0xFF;
           // Uses luminance weights 30/59/11 against a threshold of 128, all scaled by 100. Pure
           // red gives 255 * 30 = 7650, which is below 12800, so it becomes black.
           if ((bmp.RED * 30) + (bmp.GREEN * 59) + (bmp.BLUE * 11)  < 128 * 100) 
              bmp.palArray[con] = bmp.BLACKPIX;
           else 
              bmp.palArray[con] = bmp.WHITEPIX;
        }
        bmp.totalsize = bmp.byteRequiredInWidth * bmp.byteRequiredInHeight * 8;
        bmp.width = bmp.byteRequiredInWidth * 8;
        bmp.height = bmp.byteRequiredInHeight * 8;
        bmp.bData = new byte[bmp.bitmapheight * bmp.byteRequiredInWidth];
        bmp.dData = new int[bmp.bitmapheight * bmp.byteRequiredInWidth];
        filein.read(bmp.bData, 0, bmp.bData.length);
        filein.close();
        bmp.index = 0;
        // BMP stores the bottom row first, so file row h goes to row bitmapheight - h - 1, and
        // dData then reads top-down.
        for (int h = 0; h < bmp.bitmapheight; h++) {
           for (int w = 0; w < bmp.byteRequiredInWidth; w++) {
               bmp.dData[(bmp.byteRequiredInWidth * (bmp.bitmapheight - h - 1)) + w] = bmp.bData[bmp.index] & 0xFF;
              bmp.index++;
           }
        }

        // work making printable image
        int[] bitArray = new int[(bmp.byteRequiredInHeight * 8 * bmp.byteRequiredInWidth * 8)];
        int cnt = 0;
        bmp.lastArray = new int[ (bmp.byteRequiredInHeight) * (bmp.byteRequiredInWidth)];
        int[] temp = new int[8];
        bmp.ConvertBMPtoThermal ( bitArray);
        if (IsThermalPrinter) {
        	bmp.lastArray = bmp.translateBits(bmp.height, bmp.width ,bitArray);
        }
        else {
        	bmp.lastArray = bmp.translateBits4Dot(bmp.height, bmp.width ,bitArray);
        }        
        return bmp.lastArray;        
    }

    // function written to convert BMP data in bit
    public void ConvertBMPtoThermal (int[] bitArray) {
        short[] bitValue = {0x1,0x2,0x4,0x8,0x10,0x20,0x40,0x80};
        short[] bitMask = {0x1,0x3,0x7,0xf,0x1f,0x3f,0x7f,0xff};
        int bitData =0,c=0, arrayIndex = 0;
        int pixelBitLength = bitMapBitCount;
        int byteWidth = (bitmapwidth * pixelBitLength) / 8;
        if (((bitmapwidth * pixelBitLength) % 8) != 0x0) {
        	byteWidth++;
        }
        if (((byteWidth) % 4) != 0x0) {
        	byteWidth += 4 - ((byteWidth) % 4);
        }
        
        int Height = bitmapheight;
        // Each j step spans pixelBitLength bytes, which is exactly 8 pixels. Pixel k is read from
        // byte (pixelBitLength * k) / 8, shifted down, masked and used as a palette index. At 1
        // bit, k = 0 shifts by 7, so the leftmost pixel is the high bit. Padding bits are
        // converted too, so each row yields byteWidth * 8 / pixelBitLength entries.
        if (pixelBitLength < 24) {
            for (int i = 0; i < Height; i++) {
           	    for (int j =0; j < byteWidth; j+=pixelBitLength) {
             	    for (int k = 0; k<8; k++) {
             		    if (( j + ((pixelBitLength * k) / 8)) < byteWidth) {
       	        		    bitData = dData[(i * byteWidth) + j + (((pixelBitLength * k) / 8) % 8)];
          			        bitArray[c++] = palArray[ ( (bitData & 0xFF) >> ((8 - (pixelBitLength * (k + 1)) % 8) % 8) ) & bitMask[pixelBitLength -1]];
                        }
             	    }
                } 
            }
        }
        else {
    	    // Each j step spans 8 pixels of 3 bytes each. Pixels that would reach into the row
    	    // padding are dropped, so 300 row bytes yield 100 entries.
    	    for (int i = 0; i < Height; i++) {
    	    	for (int j = 0; j < byteWidth; j+=pixelBitLength) {
    		        for (int k=0; k<8; k++) {
    	       	        arrayIndex = (i * byteWidth) + j + (((pixelBitLength * k) / 8) % pixelBitLength);
                        if ((j + ((pixelBitLength * k) / 8) + 2) < byteWidth) {     // the pixel's three bytes lie in the row
                        	if ((dData[arrayIndex] * 11) + (dData[arrayIndex + 1] * 59) + (dData[arrayIndex + 2] * 30) < 128 * 100) {     // blue, green, red
                        		bitArray[c++] = BLACKPIX;
                        	}
                        	else {
                        	    bitArray[c++] = WHITEPIX;
                        	}
                        }
                   }
                }
            }
        }
    }

   // function to convert bytes to bits
   public int[] BytesToBits(int Data,int ht,int wt) {
      int i = 0;
      int j = 0;
      int k = 0;
      int mod = 0;
      int[] bits = new int[8];
      while (Data != 0 || k != 8) {
         mod = Data % 2;
         if (mod == 1) bits[7-k] = palArray[1]; 
         else bits[7-k] = palArray[0];
         Data = Data / 2;
         k++;
      }
      if (k < 8) {
    	  for (int p = 0; p < 7-k; k++) {
             bits[p] = palArray[0];
          }
        }
      return bits;
   }

  // function to translate bits in array to bytes
  public int[] translateBits(int height, int width ,int[] bitArray) {
     int counter = 0;
     int checkCounter = 0;
     int[] bit = new int[8];
     int decimal = 0;
     int wsize = ( byteRequiredInWidth * 8 ) / bitMapBitCount;
     int wtemp = 0;
     int extraByte = byteRequiredInHeight % 8;
     if (extraByte != 0) {
    	 extraByte += 8 - extraByte;
     }
     int tempWidth = (bitmapwidth) / 8;
     if (((bitmapwidth) % 8 ) != 0) {
    	 tempWidth++;
     }
     int[] decimalArray = new int[(byteRequiredInHeight) * 
                                                 (tempWidth) * 8];
     for (int w = 0; w < bitmapwidth; w++) {
    	 for (int h = 0; h < (byteRequiredInHeight) * 8; h = h + 8) {
    	     for (int i = 0; i < 8; i++) {
    		     bit[i] = bitArray[ w + h * wsize + i * wsize];
    	    }
    	    decimal = convertToDecimal(bit);
    	    decimalArray[counter] = decimal;
    	    counter++;
         }
      }
     return decimalArray;
  }

  // function to translate bits in array to bytes
  public int[] translateBits4Dot(int height, int width ,int[] bitArray) {
     int counter = 0;
     int checkCounter = 0;
     int[] bit = new int[8];
     int decimal = 0;
     int wsize = ( byteRequiredInWidth * 8 ) / bitMapBitCount;
     int wtemp = 0;
     int extraByte = byteRequiredInHeight % 8;
     if (extraByte != 0) {
    	 extraByte += 8 - extraByte;
     }
     int tempWidth = (bitmapwidth) / 8;
     if (((bitmapwidth) % 8 ) != 0) {
    	 tempWidth++;
     }
     int[] decimalArray = new int[(byteRequiredInHeight) * 
                                                 (tempWidth) * 8];
     for (int h = 0; h < (byteRequiredInHeight) * 8; h = h + 8) {
    	 for (int w = 0; w < bitmapwidth; w++) {
    	     for (int i = 0; i < 8; i++) {
    		     bit[i] = bitArray[ w + h * wsize + i * wsize];
    	    }
    	    decimal = convertToDecimal(bit);
    	    decimalArray[counter] = decimal;
    	    counter++;
         }
      }
     return decimalArray;
  }

  // function to convert bit to byte
  public int convertToDecimal(int[] bit) {
     int decimal = 0;
     decimal = bit[0] * 128 + bit[1] * 64 + bit[2] * 32 + bit[3] * 16 + bit[4] * 8 + bit[5] * 4 + bit[6] * 2 + bit[7] * 1;
     return decimal;
  }
 
   // function to constuct int data type
   public int constructInt(byte[] in, int offset) {
      int ret=in[offset + 3] & 0xFF;
      ret=(ret << 8) | ( in[offset + 2] & 0xFF);
      ret=(ret << 8) | ( in[offset + 1] & 0xFF);
      ret=(ret << 8) | ( in[offset + 0] & 0xFF);
      return ret;
   }

   // function to constuct short data type
   public static short constructShort(byte[] in, int offset) {
      short ret =(short) ( (short) in[offset + 1] & 0xFF);
      ret=(short) ((ret << 8) | ( (short) in[offset + 0] & 0xFF));
      return ret;
   }
   // properties
   int bitmapfileheaderlen = 0x0e;
   int bitmapinfoheaderlen = 0x28;
   int bitmapfilesize, bitmapwidth, bitmapheight,
   bitmapimageSize, bitmapfileoffset, bitmapfilePaletSize;
   int index;
   int width=0, byteRequiredInWidth = 0, byteRequiredInHeight=0, totalsize=0, height=0, noOfPalBytes=0;
   int[] dData;
   /**
    * These values become the packed bits, so a set bit marks a dark pixel and zero padding prints
    * as white.
    */
   int WHITEPIX = 0;
   int BLACKPIX = 1;
   int RED, GREEN, BLUE;
   int[] palArray;
   int[] lastArray;
   /**
    * Sized from the length fields above. Java runs field initializers in textual order, so these
    * declarations must stay after those fields.
    */
   byte[] bitmapfileHeader = new byte[bitmapfileheaderlen];
   byte[] bitmapInfoHeader = new byte[bitmapinfoheaderlen];
   byte [] bitmapfilePalet;
   byte[] bData;
   byte[] palData;
   short bitMapPlane;
   short bitMapBitCount;
}
