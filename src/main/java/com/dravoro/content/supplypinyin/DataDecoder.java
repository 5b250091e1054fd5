/*
 * Static helpers that read little-endian integers and chars out of byte arrays, widen an int as
 * unsigned, and compare ranges of two char arrays in the style of strncmp.
 */
package com.dravoro.content.supplypinyin;

public class DataDecoder
{
	public static final int byteArrayToInt_2bytes(byte[] byBuf, int index)
	{
		// The low byte comes first: {0x34, 0x12} gives 0x1234; masking with 0xFF stops negative
		// bytes from sign-extending.
		return (byBuf[index] & 0xFF) | 
			(byBuf[index + 1] & 0xFF) << 8;
	}
	
	public static final int byteArrayToInt_4bytes(byte[] byBuf, int index)  
    	{  
    		// The result is negative when the last byte is 0x80 or more.
    		return (byBuf[index] & 0xFF) |   
    		(byBuf[index + 1] & 0xFF) << 8 |   
    		(byBuf[index + 2] & 0xFF) << 0x10 |   
    		(byBuf[index + 3] & 0xFF) << 0x18;
    	} 
	
	public static char byteArrayToChar(byte[] byBuf, int index)
	{
		return (char)((byBuf[index] & 0xFF) |   
			(byBuf[index + 1] & 0xFF) << 8);
	}
	
	public static final long intToLong(int value)
	{
		// The hex text has no sign, so the result is the unsigned value: -1 gives "ffffffff",
		// which is 4294967295.
		return Long.parseLong(Integer.toHexString(value), 16);
	}

	public static int wstrncmp(char[] src,char[] dest, int nSrcOffs,int nDestOffs, int count)
	{
		final int nSrcSize = src.length;
		while (count > 0 && nSrcOffs < nSrcSize && nDestOffs < dest.length && src[nSrcOffs] == dest[nDestOffs]) {
			++nSrcOffs;
			++nDestOffs;
			--count;
		}

		// Zero means count chars matched; otherwise the difference of the first unequal chars is
		// returned.
		if (count == 0) {
			return 0;
		}
		// An array that ends counts as a 0 char there.
		return (nSrcOffs < nSrcSize ? src[nSrcOffs] : 0) - (nDestOffs < dest.length ? dest[nDestOffs] : 0);
	}
}
