/*
 * Builds a byte array in little-endian order by swapping the bytes of each value before passing it
 * to a big-endian DataOutputStream over an in-memory buffer. Reset, Size and ToByteArray act on
 * that buffer.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OutputBuf
{
	private ByteArrayOutputStream iOutByteBuf = new ByteArrayOutputStream();
	private DataOutputStream iOutBuf = new DataOutputStream(iOutByteBuf);
			
	public void Reset()
	{
		iOutByteBuf.reset();
	}
	public int Size()
	{
		return iOutByteBuf.size();
	}
	public byte[] ToByteArray()
	{
		return iOutByteBuf.toByteArray();
	}
	
	public void Write(byte[] aValue) throws IOException
	{
		iOutBuf.write(aValue);
	}
	public void Write(byte[] aValue, int off, int len) throws IOException
	{
		iOutBuf.write(aValue, off, len);
	}
			
			
	public void WriteChar(char aObject) throws IOException
	{
		// Swaps the two bytes of the UTF-16 unit: 'A' (0x0041) becomes 0x4100 and is written as 41
		// 00.
		int r = (((int) aObject << 8) & 0xFF00) | (((int) aObject >> 8) & 0x00FF);
		iOutBuf.writeShort(r);
	}
	
	public void WriteInt(int aObject) throws IOException
	{
		// Reverses all four bytes: 0x12345678 becomes 0x78563412, which is written as 78 56 34 12.
		int r = ((aObject << 24) | ((aObject << 8) & 0x00FF0000) | ((aObject >> 8) & 0x0000FF00) | ((aObject >> 24) & 0x000000FF));
		iOutBuf.writeInt(r);
	}
	
	public void WriteLong(long aObject) throws IOException
	{
		// Written in DataOutputStream's big-endian order, with no swap applied.
		iOutBuf.writeLong(aObject);
	}
	
	public void WriteShort(int aObject) throws IOException
	{
		// Convert big endian to little endian
		int r = (((aObject << 8) & 0xFF00) | ((aObject >> 8) & 0x00FF));
		iOutBuf.writeShort(r);
	}
	
	public void WriteStr(String aObject) throws IOException
	{
		int len = aObject.length();
		// Layout is an int character count, then each char as two little-endian bytes, then one
		// zero char when the count is odd so the text fills a multiple of four bytes. For example,
		// abc takes 4 + 6 + 2 = 12 bytes.
		WriteInt(len);
		for (int i = 0; i < len; i++)
		{
			WriteChar(aObject.charAt(i));
		}
  		
		if ((len & 1) != 0)
		{
			WriteChar((char) 0);
		}
	}
	
	public void WriteUInt32(long aObject) throws IOException
	{
		//convert 32-bit value to little-endian
  		int r = (int) ( (aObject << 24) | ((aObject << 8) & 0x00FF0000) | ((aObject >> 8) & 0x0000FF00) | ((aObject >> 24) & 0x000000FF) );
		// The int cast keeps only the low 32 bits, which are written little-endian as in WriteInt.
		iOutBuf.writeInt(r);
	}
	
	public void WriteUTF8(String aObject) throws IOException
	{
		if (aObject != null && aObject.length() > 0)
		{
	        byte[] utf8;
	        // getBytes without a charset uses the platform default. The int prefix counts bytes,
	        // with 0 marking an empty string and -1 marking null.
	        utf8 = aObject.getBytes();
	        WriteInt(utf8.length);
	        iOutBuf.write(utf8);
		}
		else if (aObject != null)
		{
			WriteInt(0);  //length
		}
		else
		{
			WriteInt(-1);  //length
		}
	}
	
	public void close()
	{
		try
		{
			iOutByteBuf.close();
			iOutBuf.close();
		}
		catch( Exception e )
		{
		}
	}
}
