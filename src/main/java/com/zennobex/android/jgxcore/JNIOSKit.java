/*
 * Static file-system helpers for callers that want int status codes instead of exceptions, plus a
 * wildcard folder search. The copying helpers stream through a 5 KB buffer and return -1 on any
 * open, read or write error. The delete and mkdir helpers return 0 whatever the outcome.
 */
package com.zennobex.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Pattern;

public class JNIOSKit {

	public JNIOSKit() {
	}
	
	/**
	 * Lists the files in fullName's folder whose names match its last part, where * stands for
	 * any run of characters (an empty one too). null when the folder can't be listed.
	 */
	public static File[] findFile(String fullName) {
		File file = new File(fullName).getAbsoluteFile();
		// The limit of -1 keeps trailing empty parts: "a*.ogg" becomes \Qa\E.*\Q.ogg\E, and "*"
		// becomes two empty parts joined by ".*", which matches every name; quoting keeps dots
		// literal.
		String[] parts = file.getName().split("\\*", -1);
		String regex = "";
		for (int i = 0; i < parts.length; i++) {
			regex += (i > 0 ? ".*" : "") + Pattern.quote(parts[i]);
		}
		final String pattern = regex;
		// listFiles returns null when the parent is not a readable directory.
		return file.getParentFile().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.matches(pattern);
			}
		});
	}
	
	static public int deleteFile(String filePathName) {
		new File(filePathName).delete();
		return 0;
	}
	
	static public int mkDir(String dirName) {
		new File(dirName).mkdirs();
		return 0;
	}
	
	static public int moveFile(String src, String dst) {
		File file = new File(src); 
		try (FileInputStream fis = new FileInputStream(file); 
		     FileOutputStream fos = new FileOutputStream(dst)) { 
		     byte[] buf = new byte[1024*5]; 
		     
		     int iread = 0; 
		     while((iread = fis.read(buf)) != -1) { 
		      fos.write(buf, 0 , iread);  
		     } 
		     // The source is deleted only after the whole copy has been written; any error returns
		     // -1 before this point, leaving the source in place.
		     file.delete();
		     } catch (FileNotFoundException e) { 
		     return -1; 
		     } catch (IOException e) { 
		     return -1; 
		     }
		return 0;
	}

	static public int copyFile(String src, String dst) {
		try (FileInputStream fis = new FileInputStream(new File(src)); 
		     FileOutputStream fos = new FileOutputStream(dst)) { 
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

	static public int rmDir(String dirName) {
		File dir = new File(dirName);
		if (dir.exists() && dir.isDirectory()) {
			// File.delete removes only an empty directory and its result is not checked, so 0 only
			// means that a directory existed.
			dir.delete();
			return 0;
		}
		
		return -1;
	}
}
