package com.zennobex.android.jgxcore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads what OutputBuf writes: ints little-endian, UTF8 strings as an int length (-1 for null)
 * followed by the bytes.
 */
public class InputBuf
{
	private ByteArrayInputStream iInByteBuf = null;
	private DataInputStream iInBuf = null;
	
	public void SetBuf(byte[] aBuf)
	{
		close();
		iInByteBuf = new ByteArrayInputStream(aBuf != null ? aBuf : new byte[0]);
		iInBuf = new DataInputStream(iInByteBuf);
	}
	
	public int ReadInt() throws IOException
	{
		// Convert little endian to big endian
		return Integer.reverseBytes(iInBuf.readInt());
	}
	
	public String ReadUTF8() throws IOException
	{
		int len = ReadInt();
		if (len == -1)
		{
			return null;
		}
		if (len < 0 || len > iInByteBuf.available())
		{
			throw new IOException("invalid string length: " + len);
		}
		byte[] utf8 = new byte[len];
		iInBuf.readFully(utf8);
		return new String(utf8, "UTF-8");
	}
	
	public void ReadData(byte[] aValue) throws IOException
	{
		iInBuf.readFully(aValue);
	}
	
	public void close()
	{
		try
		{
			if (iInBuf != null)
			{
				iInBuf.close();
			}
		}
		catch( Exception e )
		{
		}
		iInBuf = null;
		iInByteBuf = null;
	}
}
