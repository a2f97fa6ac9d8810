/*
 * Keeps one domain's cookies in an in-memory table that is loaded from a binary file and written
 * back to it. The file holds a record count followed by that many records. Each record is a
 * length-prefixed UTF-8 key, and, only when the key is non-empty, a length-prefixed UTF-8 value, a
 * long expiry in milliseconds and a boolean local flag. The constructor loads the file and drops
 * expired records, and setCookie changes the table and then rewrites the whole file through
 * saveCookie. getCookie and getCookieURI check expiry again at lookup time, treat an expiry of 0
 * as never expiring, and getCookieURI also leaves out local cookies and percent-encodes values.
 */
package com.zennobex.android.jgxcore;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/** Domain Information */
public class JNIDomain {
	/**
	 * One record; read and write define its on-disk layout, and a record with an empty key carries
	 * no further fields.
	 */
	public class Cookie {
		public  String	sKey;
		public  String	sVal;
		public  long	iExpire	= 0;
		public  boolean	iLocal	= false;

		/**
		 * Reads a 4-byte big-endian length, then up to that many bytes, decoded as UTF-8; a length
		 * of zero or less gives "". Errors are printed and "" is returned, so callers see an empty
		 * key rather than an exception.
		 */
		private String readUTF(DataInputStream dis) {
			String ret = "";
			try {
				int iLen = dis.readInt();
				if (iLen > 0) {
					byte[] tmp = new byte[iLen];
					dis.read(tmp);
					ret = new String(tmp, "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
		}

		/**
		 * Inverse of readUTF: null or empty writes only a zero length, and "ab" writes 00 00 00 02
		 * followed by 0x61 0x62.
		 */
		private void writeUTF(DataOutputStream dos, String s) {
			byte[] tmp;
			try {
				if( TextUtils.isEmpty(s)) {
					dos.writeInt(0);
				} else {
					tmp = s.getBytes("UTF-8");
					if(tmp != null) {
						dos.writeInt(tmp.length);
						dos.write(tmp);
					} else {
						dos.writeInt(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** Read */
		public void read(DataInputStream dis) throws IOException {
			try {
				sKey = readUTF(dis);
				// An empty key marks a placeholder record: it becomes a local cookie with a null
				// value and no expiry, so getCookieURI never emits it.
				if (sKey.length() <= 0) {
					sVal = null;
					iExpire = 0;
					iLocal = true;
				} else {
					sVal = readUTF(dis);
					iExpire = dis.readLong();
					iLocal = dis.readBoolean();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Rethrowing stops the constructor's loop, keeping the records read before the
				// failure.
				iExpire = 0;
				throw e;
			}
		}

		/** Write */
		public void write(DataOutputStream dos) {
			try {
				// A cookie missing its key or value is written as a lone zero length, so it still
				// counts as one of the records that saveCookie announced.
				if (sVal != null && sKey != null) {
					writeUTF(dos, sKey);
					writeUTF(dos, sVal);
					dos.writeLong(iExpire);
					dos.writeBoolean(iLocal);
				} else {
					writeUTF(dos, "");
				}
			} catch (IOException e) {
				e.printStackTrace();
				iExpire = 0;
			}
		}
	};

	private File					mFile					= null;
	/**
	 * One entry per key; setCookie updates an existing entry in place instead of adding a second
	 * one.
	 */
	private Hashtable<String, Cookie> htCookies			= new Hashtable<String, Cookie>();
	/**
	 * Characters that encode leaves literal when it is called with keep_plus_sign true.
	 */
	private final String URI_DECODE_RESERVED = ";/?:@&=+$,#"; 
	/**
	 * Constructor
	 */
	public JNIDomain(File path) {
		mFile = path;
		DataInputStream dis = null;
		FileInputStream fis = null;
		try {
			// A missing or unreadable file leaves the table empty.
			if (mFile.canRead()) {
				fis = new FileInputStream(mFile);
				dis = new DataInputStream(fis);
			}

			if (dis != null) {
				long now = System.currentTimeMillis();
				int count = dis.readInt();
				for (int i = 0; i < count; i++) {
					Cookie cookie = new Cookie();
					cookie.read(dis);
					// Expiry is compared with wall-clock milliseconds; 0 means the cookie never
					// expires. Dropped records disappear from the file at the next save.
					if (cookie.iExpire > now || cookie.iExpire == 0) {
						htCookies.put(cookie.sKey, cookie);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Percent-encodes every character outside the unreserved set as its UTF-8 bytes in lowercase
	 * hex: "a b" gives "a%20b", and U+00E9 gives "%c3%a9". The buffer is created at the first
	 * character that needs escaping, so a string that needs none is returned as the same object.
	 */
	private String encode(String s, boolean keep_plus_sign)
	{
        char mask = '%';

        final int L = s.length();
        StringBuffer stringbuf = null;
        byte[] buffer = null;
        for (int i = 0; i != L; ++i) {

            char c = s.charAt(i);
            if (encodeUnescaped(c, keep_plus_sign)) {
                if (stringbuf != null) {
                    stringbuf.append(c);
                }
            } else {
                if (stringbuf == null) {
                    stringbuf = new StringBuffer(L + 3);
                    // Appending all of s and then truncating to i copies exactly the prefix that
                    // was already scanned and needed no escaping.
                    stringbuf.append(s);
                    stringbuf.setLength(i);
                    // Six bytes hold the longest sequence that oneUcs4ToUtf8Char can produce.
                    buffer = new byte[6];
                }
                int ucs4;
                // A high surrogate is combined with the low one after it. Example: D83D DE00 gives
                // (0x3D<<10) + 0x10000 + 0x200 = 0x1F600. A lone surrogate is encoded as itself.
                if (c < 0xD800 || 0xDC00 <= c || i + 1 == L || !Character.isLowSurrogate(s.charAt(i + 1))) {
                    ucs4 = c;
                } else {
                    // high surrogate: combine with the following char
                    ++i;
                    char lowSur = s.charAt(i);
                    ucs4 = (c - 0xD800) << 10;
                    ucs4 += 0x10000 + lowSur - 0xDC00;
                }
                int U8len = oneUcs4ToUtf8Char(buffer, ucs4);
                for (int j0 = 0; j0 < U8len; j0++) {
                    int nU8 = buffer[j0] & 0xFF;
                    stringbuf.append(mask);
                    stringbuf.append(toHexChar(nU8 >>> 4));
                    stringbuf.append(toHexChar(nU8 & 0xF));
                }
            }
        }
        // return s, not stringbuf for case that s is already unescaped.
        return (stringbuf != null) ? stringbuf.toString() : s;
	}

	private boolean encodeUnescaped(char c, boolean keepPlusSign) {
	    // Letters, digits and -_.!~*'() are never escaped; the reserved set is kept only on
	    // request.
	    if(('A' <= c && c <= 'Z')
	       || ('a' <= c && c <= 'z')
	       || ('0' <= c && c <= '9')
	       || "-_.!~*'()".indexOf(c) >= 0) {
	        return true;
	    }
	    return keepPlusSign && URI_DECODE_RESERVED.indexOf(c) >= 0; 
	}
    /**
     * return Unicode to UTF-8 Char count
     * @param buffer byte array in order to output UTF-8 char sequence.
     * @param ucs4
     *        UCS-4 Character, which is equivalents to Unicode without surrogate support.
     */
     private int oneUcs4ToUtf8Char(byte[] buffer, int ucs4) {
         int utf8Count;
         int secondByteOffset;

         if ((ucs4 & 0xFFFFFF80) == 0) {
             // 7bits
             buffer[0] = (byte) ucs4;
             return 1;
         } else if ((ucs4 & 0xFFFFF800) == 0) {
             // 11bits
             utf8Count = 2;
             secondByteOffset = 6;
         } else if ((ucs4 & 0xFFFF0000) == 0) {
             // 16bits
             utf8Count = 3;
             secondByteOffset = 12;
         } else if ((ucs4 & 0xFFE00000) == 0) {
             // 21bits
             utf8Count = 4;
             secondByteOffset = 18;
         } else if ((ucs4 & 0xFC000000) == 0) {
             // 26bits
             utf8Count = 5;
             secondByteOffset = 24;
         } else {
             // 31bits
             utf8Count = 6;
             secondByteOffset = 30;
         }
         int firstMinus1 = utf8Count - 1;
         buffer[0] = (byte) ((256 - (1 << (8 - utf8Count))) + (ucs4 >>> (6 * firstMinus1)));
         for (int i = 1; i <= firstMinus1; i++) {
             secondByteOffset -= 6;
             buffer[i] = (byte) (0x80 | ((ucs4 >>> secondByteOffset) & 0x3F));
         }
         return utf8Count;
     }
     private char toHexChar(int i)
     {
         // Maps 0 to 15 to a lowercase hex digit; for example 12 gives 'c'.
         return (char) ((i < 10) ? i + '0' : i - 10 + 'a');
     }
	/**
	 * Clear cookies
	 */
	public void clearCookies() {
		// Only the memory table is cleared; the file keeps its contents until saveCookie runs.
		htCookies.clear();
	}

	/**
	 * Get cookie with key
	 */
	public String getCookie(String key) {
		Cookie cookie = htCookies.get(key);
		// Expiry is checked again because an entry can expire after it was loaded.
		if (cookie != null && (cookie.iExpire > System.currentTimeMillis() || cookie.iExpire == 0)) {
			return cookie.sVal;
		}
		return null;
	}

	/**
	 * Get cookie in URI format
	 */
	public String getCookieURI(String sEnc) {
		long now = System.currentTimeMillis();
		Enumeration<Cookie> enm = htCookies.elements();
		StringBuffer cookieURI = new StringBuffer();
		while (enm.hasMoreElements()) {
			Cookie cookie 	= enm.nextElement();
			if (cookie.sVal != null
					&& cookie.sVal.length() > 0
					&& (cookie.iExpire > now || cookie.iExpire == 0)
					&& !cookie.iLocal) {

				cookieURI.append(cookie.sKey);
				cookieURI.append("=");
				cookieURI.append(encode(cookie.sVal, false));
				cookieURI.append(sEnc);
			}
		}
		// Drops the last character, which is the final separator when sEnc is a single character.
		if(cookieURI.length() > 1) {
			cookieURI.deleteCharAt(cookieURI.length() - 1);
		}
		return cookieURI.toString();
	}

	/**
	 * Save cookies to file
	 */
	public void saveCookie() {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			fos = new FileOutputStream(mFile);
			dos = new DataOutputStream(fos);
			// The count must equal the number of records that follow, because the constructor
			// reads exactly this many.
			dos.writeInt(htCookies.size());

			Enumeration<String> enm = htCookies.keys();
			while (enm.hasMoreElements()) {
				String key = enm.nextElement();
				Cookie cookie = htCookies.get(key);
				cookie.write(dos);
			}
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Set cookies
	 */
	public void setCookie(String sKey, String sVal, long iExpire,
			boolean iLocal) {
		// Every call persists the whole table. An expiry of 0 never expires, and a true iLocal
		// flag keeps the cookie out of getCookieURI.
		Cookie cookie = htCookies.get(sKey);
		if (cookie != null) {
			cookie.sVal = sVal;
			cookie.iExpire = iExpire;
			cookie.iLocal = iLocal;
			saveCookie();
		} else {
			cookie = new Cookie();
			cookie.sKey = sKey;
			cookie.sVal = sVal;
			cookie.iExpire = iExpire;
			cookie.iLocal = iLocal;
			htCookies.put(sKey, cookie);
			saveCookie();
		}
	}
}
