/*
 * Stand-in for com.android.vending.expansion.zipfile.ZipResourceFile (the expansion-file zip library,
 * not on Maven Central): opens a zip (an .obb or a downloaded cache) with java.util.zip and hands out
 * its entries by name.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private ZipFile mZipFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		mZipFile = new ZipFile(zipFileName);
	}

	/**
	 * Returns null when the zip has no entry of that name.
	 */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = mZipFile.getEntry(assetPath);
		if (null == entry) {
			return null;
		}
		return mZipFile.getInputStream(entry);
	}
}
