/*
 * Static text helpers: percent-encoding and percent-decoding through UTF-8, ASCII character-class
 * tests, reducing URLs to flat cache keys or a slot number, resolving a relative URL against a
 * base, pulling file names and extensions from URIs, finding word-break positions, and literal
 * substring replacement. encode turns each character outside an allowed set into UTF-8 bytes with
 * oneUcs4ToUtf8Char and writes them as %xx; decode reverses this and rebuilds UTF-16 from
 * multi-byte sequences. Both allocate output only at the first character that changes and
 * otherwise return the input string itself. The methods share no state, and malformed input raises
 * Exception("msg.bad.uri").
 */
package com.zennobex.android.jgxcore;

public class TextKit {
	/**
	 * Writes the UTF-8 bytes of one code point into utf8Buffer from index 0 and returns their
	 * count; the buffer must hold up to 6 bytes, as encode allocates.
	 */
	private static int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char) {
		int utf8Length = 1;

		if ((ucs4Char & ~0x7F) == 0) {
			utf8Buffer[0] = (byte) ucs4Char;
		} else {
			int i;
			// Two bytes cover 11 bits, and each further 5 significant bits adds a byte: U+00E9 >>>
			// 11 is 0, so 2 bytes; U+20AC >>> 11 is 4, so one more shift, 3 bytes.
			int a = ucs4Char >>> 11;
			utf8Length = 2;
			while (a != 0) {
				a >>>= 5;
				++utf8Length;
			}
			i = utf8Length;
			// Fills continuation bytes from the end backwards, 6 low bits each, tagged 10xxxxxx.
			while (--i > 0) {
				utf8Buffer[i] = (byte) ((ucs4Char & 0x3F) | 0x80);
				ucs4Char >>>= 6;
			}
			// 0x100 - (1 << (8 - len)) gives the lead marker (0xE0 for 3 bytes) plus the remaining
			// high bits: U+20AC ends as E2 82 AC.
			utf8Buffer[0] = (byte) (0x100 - (1 << (8 - utf8Length)) + ucs4Char);
		}
		return utf8Length;
	}

	/**
	 * True when the character is copied as is: ASCII letters, digits, the mark set and, for full
	 * URLs, also the reserved set.
	 */
	private static boolean encodeUnescaped(char c, boolean fullUrlEncoding) {
		if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
				|| ('0' <= c && c <= '9')) {
			return true;
		}
		if ("-_.!~*'()".indexOf(c) >= 0) {
			return true;
		}
		if (fullUrlEncoding) {
			// Reserved URI characters stay unescaped when encoding a full URL
			if (";/?:@&=+$,#".indexOf(c) >= 0) {
				return true;
			}
		}

		return false;
	}

	public static String encode(String str, boolean fullUrlEncoding)
			throws Exception {

		int k;
		byte buf[] = null;
		StringBuffer sb = null;

		int length = str.length();
		for (k = 0; k != length; ++k) {
			char C = str.charAt(k);
			if (encodeUnescaped(C, fullUrlEncoding)) {
				if (sb != null) {
					sb.append(C);
				}
			} else {
				if (sb == null) {
					// Copies str and truncates to k, so the already-scanned prefix, all unescaped,
					// is kept without a second pass.
					sb = new StringBuffer(length + 3);
					sb.append(str);
					sb.setLength(k);
					buf = new byte[6];
				}
				int V = C;
				// A low surrogate not preceded by a high one is rejected.
				if (0xDC00 <= C && C <= 0xDFFF) {
					throw new Exception("msg.bad.uri");
				}
				// Check if C is high surrogate and extract surrogate pair
				if (0xD800 <= C && C <= 0xDBFF) {
					// Consumes the paired low surrogate here; the loop's ++k then moves past it.
					k++;
					if (k == length) {
						throw new Exception("msg.bad.uri");

					}
					char C2 = str.charAt(k);
					if (!(0xDC00 <= C2 && C2 <= 0xDFFF)) {
						throw new Exception("msg.bad.uri");
					}
					// Example: D83D DE00 gives (0x3D << 10) + 0x200 + 0x10000 = 0x1F600.
					V = ((C - 0xD800) << 10) + (C2 - 0xDC00) + 0x10000;
				}
				int utf8Length = oneUcs4ToUtf8Char(buf, V);
				for (int j = 0; j < utf8Length; j++) {
					// Masks the signed byte to 0–255 before splitting into lowercase hex nibbles,
					// so é becomes %c3%a9.
					int d = buf[j] & 0xff;
					sb.append('%');
					sb.append(toHexChar(d >>> 4));
					sb.append(toHexChar(d & 0xf));
				}
			}
		}

		return (sb == null) ? str : sb.toString();
	}

	/**
	 * Maps a nibble 0–15 to a lowercase hex digit; it does no range check.
	 */
	private static char toHexChar(int i) {
		if (i < 10) {
			return (char) (i + '0');
		} else {
			return (char) (i - 10 + 'a');
		}
	}

	/**
	 * Accepts either case and returns -1 for a non-hex character.
	 */
	private static int unHex(char c) {
		if ('A' <= c && c <= 'F') {
			return c - 'A' + 10;
		} else if ('a' <= c && c <= 'f') {
			return c - 'a' + 10;
		} else if ('0' <= c && c <= '9') {
			return c - '0';
		} else {
			return -1;
		}
	}

	/**
	 * Combines two digits into a byte value, or -1 if either is invalid.
	 */
	private static int unHex(char c1, char c2) {
		int i1 = unHex(c1);
		int i2 = unHex(c2);
		if (i1 >= 0 && i2 >= 0) {
			return (i1 << 4) | i2;
		}
		return -1;
	}

	/**
	 * Characters that full decoding leaves in their escaped form.
	 */
	private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";

	public static String decode(String str, boolean fullUrlDecoding)
			throws Exception {
		int position = 0;
		int end = str.length();
		char[] charbuffer = null;

		int outLength = 0;

		while (position != end) {

			char C = str.charAt(position);
			if (C == '%') {
				if (charbuffer == null) {
					// Sized to the input length: each three-character escape yields at most one
					// char, and a 4-byte sequence (12 chars) yields two.
					charbuffer = new char[end];
					str.getChars(0, position, charbuffer, 0);
					outLength = position;
				}
				int start = position;
				// An escape needs '%' plus two digits inside the string.
				if (position + 3 > end) {
					throw new Exception("msg.bad.uri");
				}
				int i = unHex(str.charAt(position + 1), str.charAt(position + 2));
				if (i < 0) {
					throw new Exception("msg.bad.uri");
				}
				position += 3;
				// A byte below 0x80 is the character itself.
				if ((i & 0x80) == 0) {
					C = (char) i;
				} else {
					// Decode UTF-8 sequence into ucs4Char and encode it into
					// UTF-16
					int remainingBytes, j, ucs4Char, minUcs4Char;
					// The lead byte's high bits give the number of continuation bytes and the
					// smallest code point that length may encode; 5- and 6-byte forms are accepted
					// here too.
					if ((i & 0xC0) == 0x80) {
						// The first byte in the sequence must not be the value
						// 10xxxxxxb
						throw new Exception("msg.bad.uri");
					} else if ((i & 0x20) == 0) {
						remainingBytes = 1;
						i &= 0x1F;
						minUcs4Char = 0x80;
					} else if ((i & 0x10) == 0) {
						remainingBytes = 2;
						i &= 0x0F;
						minUcs4Char = 0x800;
					} else if ((i & 0x08) == 0) {
						remainingBytes = 3;
						i &= 0x07;
						minUcs4Char = 0x10000;
					} else if ((i & 0x04) == 0) {
						remainingBytes = 4;
						i &= 0x03;
						minUcs4Char = 0x200000;
					} else if ((i & 0x02) == 0) {
						remainingBytes = 5;
						i &= 0x01;
						minUcs4Char = 0x4000000;
					} else {
						throw new Exception("msg.bad.uri");
					}
					// All continuation escapes must fit before any is read.
					if (position + 3 * remainingBytes > end) {
						throw new Exception("msg.bad.uri");
					}

					ucs4Char = i;
					for (j = 0; j != remainingBytes; ++j) {
						if (str.charAt(position) != '%') {
							throw new Exception("msg.bad.uri");
						}
						i = unHex(str.charAt(position + 1), str.charAt(position + 2));
						if (i < 0 || (i & 0xC0) != 0x80) {
							throw new Exception("msg.bad.uri");
						}
						// Each continuation adds 6 bits: %E2%82%AC gives 0x2, then 0x82, then
						// 0x20AC.
						ucs4Char = (ucs4Char << 6) | (i & 0x3F);
						position += 3;
					}
					// Overlong forms, surrogates and U+FFFE/U+FFFF become U+FFFD instead of raising an
					// error.
					if (ucs4Char < minUcs4Char || (ucs4Char >= 0xD800 && ucs4Char <= 0xDFFF) || (ucs4Char == 0xFFFE || ucs4Char == 0xFFFF)) {
						ucs4Char = 0xFFFD;
					}
					// Above the BMP the value is split into a surrogate pair: the high half is
					// written now and the low half goes out as C below; code points past 0x10FFFF
					// are rejected.
					if (ucs4Char >= 0x10000) {
						ucs4Char -= 0x10000;
						if (ucs4Char > 0xfffff) {
							throw new Exception("msg.bad.uri");
						}
						C = (char) ((ucs4Char & 0x3ff) + 0xdc00);
						charbuffer[outLength++] = (char) ((ucs4Char >>> 10) + 0xd800);
					} else {
						C = (char) ucs4Char;
					}
				}
				// With full decoding a reserved character keeps its original escape text, so %2F
				// stays %2F rather than becoming '/'.
				if (fullUrlDecoding && URI_DECODE_RESERVED.indexOf(C) >= 0) {
					while (start != position) {
						charbuffer[outLength++] = str.charAt(start++);
					}
				} else {
					charbuffer[outLength++] = C;
				}
			} else {
				if (charbuffer != null) {
					charbuffer[outLength++] = C;
				}
				position++;
			}
		}
		return (charbuffer != null) ? new String(charbuffer, 0, outLength) : str;
	}

	/**
	 * Space, tab, CR, LF, VT, FF and 0x1C–0x1F; no non-ASCII character counts.
	 */
	public static boolean isWhiteSpace(int c) {
		return (c == 0x20 /* Space */ || c == 0x9 /*
												 * <TAB>
												 */
				|| c == 0xD /*
							 * <CARRIAGE-RETURN>
							 */
				|| c == 0xA /*
							 * <LINE-FEED>
							 */
				|| c == 0xB /*
							 * <VT>
							 */
				|| c == 0xC /*
							 * <FF>
							 */
				|| c == 0x1C /*
							 * <FILE-SEPARATOR>
							 */
				|| c == 0x1D /*
							 * <GROUP-SEPARATOR>
							 */
				|| c == 0x1E /*
							 * <RECORD-SEPARATOR>
							 */|| c == 0x1F /*
											 * <UNIT-SEPARATOR>
											 */
		);
	}

	public static boolean isSpaceChar(char c) {
		return (" ").indexOf(c) >= 0;
	}

	public static boolean isLetter(char c) {

		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * Letters are ASCII only, but Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public static boolean isLetterOrDigit(char c) {
		return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || Character
				.isDigit(c));
	}

	/**
	 * The C0 range 0x00–0x1F plus DEL and the C1 range up to 0x9F.
	 */
	public static boolean isISOControl(char c) {
		return ((c >= 0x00 && c <= 0x1F) || (c >= 0x7F && c <= 0x9F));
	}

	public static boolean isJavaIdentifierPart(int c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
				|| (c >= '0' && c <= '9') || c == '_' || c == '$';
	}

	public static boolean isJavaIdentifierStart(int c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
				|| c == '$';
	}

	public static String getURLCacheName(String url, String urlPrefix) {
		String key = url.replace("/", "_").replace(":", "_").replace("\\", "_");
		// Cut out anchor
		int pos = key.indexOf("#");
		// pos > 0, so a '#' at index 0 is not cut.
		if (pos > 0) {
			key = key.substring(0, pos);
		}
		pos = key.indexOf(";");
		if (pos > 0) {
			// The '?' after the parameters is dropped too, so "x;s=1?a=b" becomes "xa=b".
			int pos2 = key.indexOf("?", pos);
			if (pos2 >= 0) {
				key = key.substring(0, pos) + key.substring(pos2 + 1);
			} else {
				key = key.substring(0, pos);
			}
		}
		pos = key.indexOf(".jml");
		// The query is cut only for .jml URLs; other URLs keep it, so different queries give
		// different keys.
		if (pos >= 0) {
			// Cut out query string
			pos = key.indexOf("?", pos);
			if (pos >= 0) {
				key = key.substring(0, pos);
			}
		}
		key = key.replace(".", "_");
		key = key.replace("?", "_");
		if (urlPrefix != null) {
			if (urlPrefix.length() > 0) {
				key = urlPrefix + "_" + key;
			}
		}
		return key;

	}

	/**
	 * Trims fragment, parameters and .jml query like getURLCacheName but keeps '/', ':' and '.',
	 * then hashes.
	 */
	public static int getCacheSlotNum(String url) {
		String key = url;
		int pos = key.indexOf("#");
		int pos2 = 0;
		if (pos > 0) {
			key = url.substring(0, pos);
		}
		pos = key.indexOf(";");
		if (pos > 0) {
			pos2 = key.indexOf("?", pos);
			if (pos2 > 0) {
				key = key.substring(0, pos) + key.substring(pos2 + 1);
			} else {
				key = key.substring(0, pos);
			}
		}
		pos = key.indexOf(".jml");
		if (pos > 0) {
			pos2 = key.indexOf("?", pos);
			if (pos2 > 0) {
				key = key.substring(0, pos2);
			}
		}
		// Masking with 0x1F keeps the low 5 bits, giving 0–31 even for a negative hashCode.
		return key.hashCode() & 0x1F;
	}

	/**
	 * The same key as getURLCacheName with no prefix.
	 */
	public static String urlToPath(String url) {
		String key = url.replace("/", "_").replace(":", "_").replace("\\", "_");
		// Cut out anchor
		int pos = key.indexOf("#");
		if (pos > 0) {
			key = key.substring(0, pos);
		}
		pos = key.indexOf(";");
		if (pos > 0) {
			int pos2 = key.indexOf("?", pos);
			if (pos2 >= 0) {
				key = key.substring(0, pos) + key.substring(pos2 + 1);
			} else {
				key = key.substring(0, pos);
			}
		}
		pos = key.indexOf(".jml");
		if (pos >= 0) {
			// Cut out query string
			pos = key.indexOf("?", pos);
			if (pos >= 0) {
				key = key.substring(0, pos);
			}
		}
		key = key.replace(".", "_");
		key = key.replace("?", "_");
		return key;

	}

	public static String genURL(String url, String url2) {
		String finalURL = url2;
		URLCompoents root = parseURL(url);
		if (url2.indexOf("://") < 0) {
			if (url2.startsWith("/")) {
				finalURL = root.domain + url2;
			} else {
				finalURL = root.path + url2;
			}
		}
		return finalURL;
	}

	public static URLCompoents parseURL(String url) {
		return new URLCompoents(url);
	}

	/**
	 * Public mutable fields, set only by the constructor.
	 */
	public static class URLCompoents {
		public String protocol = null;
		public String domain = null;
		public String path = null;
		public String host = null;
		public String url = null;

		/**
		 * Without "://" every field is the whole url. Otherwise host runs from after "://" to the
		 * next '/', and path ends with the last '/'.
		 */
		URLCompoents(String url) {
			this.url = url;
			int pos = this.url.indexOf("://");
			if (pos < 0) {
				domain = this.url;
				path = this.url;
				host = this.url;
				protocol = this.url;
			} else {
				protocol = this.url.substring(0, pos);
				int pos1 = this.url.indexOf("/", pos + 3);
				if (pos1 >= 0) {
					host = this.url.substring(pos + 3, pos1);
					domain = this.url.substring(0, pos1);
					pos1 = this.url.lastIndexOf('/');
					path = this.url.substring(0, pos1 + 1);
				} else {
					host = this.url.substring(pos + 3);
					domain = this.url;
					path = domain + "/";
				}
			}
		}
	}

	/**
	 * The name ends at the earliest ';', '?' or '#', else at the end; "a/b.png?x=1" gives "png",
	 * but "a.png?v=1.2" gives "" because the last '.' lies past that end.
	 */
	public static String getFileExt(String uri) {
		int endpos = uri.indexOf(";");
		int endpos1 = uri.indexOf("?");
		if (endpos1 >= 0 && (endpos < 0 || endpos1 < endpos))
			endpos = endpos1;
		endpos1 = uri.indexOf("#");
		if (endpos1 >= 0 && (endpos < 0 || endpos1 < endpos))
			endpos = endpos1;
		if (endpos < 0)
			endpos = uri.length();

		endpos1 = uri.lastIndexOf('.');
		if (endpos1 >= 0 && endpos1 < endpos) {
			return uri.substring(endpos1 + 1, endpos);
		}
		return "";
	}

	/**
	 * Returns the text after the last '/' before the end marker, or "" when there is none there.
	 */
	public static String getFileNameWithoutPath(String uri) {
		int endpos = uri.indexOf(";");
		int endpos1 = uri.indexOf("?");
		if (endpos1 >= 0 && (endpos < 0 || endpos1 < endpos))
			endpos = endpos1;
		endpos1 = uri.indexOf("#");
		if (endpos1 >= 0 && (endpos < 0 || endpos1 < endpos))
			endpos = endpos1;
		if (endpos < 0)
			endpos = uri.length();

		endpos1 = uri.lastIndexOf('/');
		if (endpos1 >= 0 && endpos1 < endpos) {
			return uri.substring(endpos1 + 1, endpos);
		}
		return "";
	}

	/**
	 * Returns the first index in [start, end) where a break is allowed, or end if there is none.
	 */
	public static int breakalbeString(String s, int start, int end) {
		int c = start;
		while (c < end && !isBreakableChar(s, c)) {
			c++;
		}
		return c;
	}

	/**
	 * A break is allowed before index: never at 0, always after tab or space or before a char
	 * above 0x100; letter or digit after a letter is not breakable, letter or digit after a digit,
	 * printable punctuation or a char above 'z' is, and any other char is. "a1b" breaks before 'b'
	 * but "ab1" does not before '1'.
	 */
	public static boolean isBreakableChar(String s, int index) {
		if (index < 1) {
			return false;
		}
		char c = s.charAt(index);
		char c2 = s.charAt(index - 1);
		if (c2 == '\t' || c2 == ' ' || c > 0x100) {
			return true;
		}
		if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
			if ((c2 >= 'A' && c2 <= 'Z') || (c2 >= 'a' && c2 <= 'z')) {
				return false;
			} else if (c2 >= '0' && c2 <= '9') {
				return true;
			} else if (c2 < '0' && c2 >= 0x20) {
				return true;
			} else if (c2 > '9' && c2 < 'A') {
				return true;
			} else if (c2 > 'Z' && c2 < 'a') {
				return true;
			} else if (c2 > 'z') {
				return true;
			}
		} else if (c >= '0' && c <= '9') {
			if ((c2 >= 'A' && c2 <= 'Z') || (c2 >= 'a' && c2 <= 'z')) {
				return false;
			} else if (c2 >= '0' && c2 <= '9') {
				return true;
			} else if (c2 < '0' && c2 >= 0x20) {
				return true;
			} else if (c2 > '9' && c2 < 'A') {
				return true;
			} else if (c2 > 'Z' && c2 < 'a') {
				return true;
			} else if (c2 > 'z') {
				return true;
			}

		} else {
			return true;
		}
		return false;
	}
	/**
	 * Replaces each literal occurrence left to right, returning the updated string.
	 */
	public static String replace(String str,String pattern,String replace) {  
        int s = 0;  
        int e = 0;  
       int ll=pattern.length();
       int rl=replace.length();
            e=str.indexOf(pattern);
            while(e>=0)
		    {
        	 str=str.substring(0,e)+replace+str.substring(e+ll);
             // Resumes searching after the inserted text, so a replacement containing the pattern
             // is not matched again.
             s=e+rl;
             e=str.indexOf(pattern, s);
		    }   
      
        return str;   
    } 
}
