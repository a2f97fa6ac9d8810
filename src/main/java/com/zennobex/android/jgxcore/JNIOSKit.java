package com.zennobex.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JNIOSKit {

	public JNIOSKit() {
	}
	
	/**
	 * Always returns null.
	 */
	public static File[] findFile(String fullName) {
		return null;
	}
	
	/**
	 * deleteFile and mkDir return 0 whether or not the operation succeeded.
	 */
	static public int deleteFile(String filePathName) {
		new File(filePathName).delete();
		return 0;
	}
	
	static public int mkDir(String dirName) {
		new File(dirName).mkdirs();
		return 0;
	}
	
	/**
	 * Copies in 5 KB chunks and deletes src only after the whole copy went through. Any open, read
	 * or write error returns -1 and leaves src in place.
	 */
	static public int moveFile(String src, String dst) {
		try { 
		     File file = new File(src); 
		     FileInputStream fis = new FileInputStream(file); 
		     FileOutputStream fos = new FileOutputStream(dst);
		     byte[] buf = new byte[1024*5]; 
		     
		     int iread = 0; 
		     while((iread = fis.read(buf)) != -1) { 
		      fos.write(buf, 0 , iread);  
		     } 
		     file.delete();
		     } catch (FileNotFoundException e) { 
		     return -1; 
		     } catch (IOException e) { 
		     return -1; 
		     }
		return 0;
	}

	static public int copyFile(String src, String dst) {
		try { 
		     FileInputStream fis = new FileInputStream(new File(src)); 
		     FileOutputStream fos = new FileOutputStream(dst);
		     byte[] buf = new byte[1024*5]; 
		     
		     int iread = 0; 
		     while((iread = fis.read(buf)) != -1) { 
		      fos.write(buf, 0 , iread);  
		     } 
		     } catch (FileNotFoundException e) { 
		     return -1; 
		     } catch (IOException e) { 
		     return -1; 
		     }
		return 0;
	}

	/**
	 * Returns 0 for any existing directory, even when delete does nothing because it is not empty.
	 * Returns -1 only if the path is not a directory.
	 */
	static public int rmDir(String dirName) {
		File dir = new File(dirName);
		if (dir.exists() && dir.isDirectory()) {
			dir.delete();
			return 0;
		}
		
		return -1;
	}
}
