package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIStream {

	public JNIStream() {
	
	}
	
	/**
	 * Cursor into data; seek can place it anywhere, so read checks the bounds itself.
	 */
	private int pos = 0;
	private byte [] data = null;
	
	public void close() {
		data = null;
	}

	public boolean open(JNIApp mainapp, String url) {

		if(url.startsWith("res://")) {
			
			String filename = "res/" + url.substring(6);
			
			InputStream in = null;
			try {
				in = mainapp.mAssetManager.open(filename);
			} catch (IOException mE) {
				
			}
			
			if (in != null) {
				
				byte[] buf = new byte[256];
		         
	            ByteArrayOutputStream bao = new ByteArrayOutputStream();
	            
	            try {
					int len;
					// Reads until the stream reports -1; zero-length reads add nothing.
					do{
						len = in.read(buf);
			            if (len > 0) {
			            	bao.write(buf, 0, len);
			            }
					}while (len>=0);
					
					data = bao.toByteArray();
		            bao.close();
		            in.close();
					
				} catch (IOException mE) {
					return false;
				}
			} else {
				return false;
			}
			
		} else {
			
			// A missing or unreadable file makes open return false.
			File file  = new File(url);
			
			if (file.exists() && file.canRead()) {
				long fsize = file.length();
				data = new byte[(int) fsize];
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					
					fis.read(data);
					fis.close();
					
				} catch (Exception mE) {
					data = null;
					return false;
				} 
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	public int write(byte[] d) {
		return 0;
	}
	
	
	public byte[] read(int count) {
		if (data == null)
			return null;
		else {
			// Returns at most the bytes left after pos, so at or past the end, or before the start,
			// the result is an empty array. null means nothing is open.
			if (pos < 0 || pos > data.length)
				return new byte[0];
			int c = data.length - pos;
			// Example: with 100 bytes, pos 90 and count 20, c becomes 10, ten bytes come back and
			// pos ends at 100.
			c = (count > c)? c:count;
			byte [] d = new byte[c];
			
			System.arraycopy(data, pos, d, 0, c);
			pos += c;
			
			return d;
		}
	}
	
	public int seek(int offset, int seek_type) {
		// 0 sets an absolute position, 1 moves relative to pos, and 2 jumps to the end, ignoring
		// offset; any other type leaves pos alone, and 0 is always returned.
		switch (seek_type) {
			case 0:
				pos = offset;
				break;
			case 1:
				pos += offset;
				break;
			case 2:
				pos = (data==null ? 0: data.length);
				break;
		}
		
		return 0;
	}
	
	
	public int tell() {
		return pos;
	}
}
