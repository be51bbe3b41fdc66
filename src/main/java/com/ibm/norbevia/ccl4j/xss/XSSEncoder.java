package com.ibm.norbevia.ccl4j.xss;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.UnsupportedEncodingException;

/**
 * This class is the implementation for XSS encoding.
 * 
 */
public class XSSEncoder
{
	private static final String XSS_START = "XSSSTART";
	private static final String XSS_END = "XSSEND";
	private static final byte[] m_HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6',
	    '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * This must stay above m_XSSCharsTable. Static fields initialize in textual order, and the
	 * table builder reads this array.
	 */
	private static byte[] m_tpXSSChars = initializeXSSChars();
	private static final int MAX_XSS_LENGTH = 256;

	private static byte[] initializeXSSChars()
	{
		byte[] temp = null;
		try
		{
			temp = "<'>".getBytes(
				    "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
		}
		return temp;
	}

	// Use bytes for fast lookup of certain chars we want to encode
	// Other chars set to 0x00
	private static byte m_XSSCharsTable[] = initializeXSSCharsTable();

	/**
	 * The table is indexed by char value. The three marked bytes are ASCII, so each is a valid
	 * index below 256.
	 */
	private static byte[] initializeXSSCharsTable()
	{
		byte[] temp = new byte[MAX_XSS_LENGTH];
		for (int i = 0; i < MAX_XSS_LENGTH; i++)
		{
			temp[i] = 0x00;
		}
		for (int j = 0; j < XSSEncoder.m_tpXSSChars.length; j++)
		{
			temp[XSSEncoder.m_tpXSSChars[j]] = 0x01;
		}
		return temp;
	}

	/**
	 * Main entry point for doing the XSSEncoding work. The 'XSSEND' and
	 * 'XSSSTART' markers are added around the encoded data.
	 * 
	 * @param data
	 *            The string you want to encode.
	 * @return The encoded string.
	 * @throws CCLRuntimeException
	 *             Will throw when the input string is null.
	 * 
	 */
	public static String tpXSSEncode(String data) throws CCLRuntimeException
	{

		if (data == null)
		{
			throw new CCLRuntimeException(
			    "The input string to XSS Encode is null.");
		}
		String res = data;
		// 1st validate if string contains data we want to encode.
		if (data.indexOf('%') != -1
		    || containsXSSChar(data, null))
		{

			res = wrapAndXSSEncode(data);
		}
		return res;
	}

	/**
	 * Always wraps, even when nothing needs encoding. "%" becomes "*", "*" becomes "_2a" and "_"
	 * becomes "_5f", so the markers stay unambiguous. For example, "a<b" gives
	 * "XSSSTARTa_3cbXSSEND".
	 */
	public static String wrapAndXSSEncode(String data)
	{
		StringBuffer xssBuf = new StringBuffer(4096);
		xssBuf.setLength(0);
		
		xssBuf.append(XSS_START);
		optimizedEncodeXSS(data, xssBuf);
		xssBuf.append(XSS_END);
		return xssBuf.toString();
	}

	private static void optimizedEncodeXSS(String queryString, StringBuffer outBuf)
	{
		char[] arrChar = queryString.toCharArray();
		char c = 0;
		// Each char writes at most 3 slots. After a flush triggered at index length*2, the index
		// is therefore at most length*2+2, which stays inside the 16-slot lookahead.
		int tempbuflookahead = 16;
		int tempbuflen = queryString.length() * 2;
		char[] tempbuf = new char[tempbuflen + tempbuflookahead];
		int tempbufidx = -1;

		for (int i = 0; i < arrChar.length; i++)
		{
			c = arrChar[i];

			if (c == '%')
			{
				tempbufidx++;
				tempbuf[tempbufidx]='*';
			} else if (c == '*')
			{
				tempbufidx++;
				tempbuf[tempbufidx]='_';
				tempbufidx++;
				tempbuf[tempbufidx]='2';
				tempbufidx++;
				tempbuf[tempbufidx]='a';
			} else if (c == '_')
			{
				tempbufidx++;
				tempbuf[tempbufidx]='_';
				tempbufidx++;
				tempbuf[tempbufidx]='5';
				tempbufidx++;
				tempbuf[tempbufidx]='f';
			} else if ((c & 0xff00) == 0 && m_XSSCharsTable[c] == 0x01)
			{
				tempbufidx++;
				tempbuf[tempbufidx]='_';
				tempbufidx++;
				tempbuf[tempbufidx]=(char)m_HEX_CHARS[(c & 0xf0) >> 4];
				tempbufidx++;
				tempbuf[tempbufidx]=(char)m_HEX_CHARS[c & 0x0f];
			} else
			{
				tempbufidx++;
				tempbuf[tempbufidx]=c;
			}
			
			if(tempbufidx >= tempbuflen)
			{
				outBuf.append(tempbuf,0,tempbufidx+1);
				tempbufidx = -1;
			}
		}

		if(tempbufidx >= 0)
		{
			outBuf.append(tempbuf,0,tempbufidx+1);
		}
	}


	/**
	 * Checks only the three table characters, not '%'. invalidChar receives the first match in
	 * table order, not input order. A null invalidChar is allowed.
	 */
	public static boolean containsXSSChar(String data, StringBuffer invalidChar)
	{
		for (int i = 0; i < m_tpXSSChars.length; i++)
		{
			if (data.indexOf(m_tpXSSChars[i]) != -1)
			{
				if (invalidChar != null)
				{
					invalidChar.setLength(0);
					invalidChar.append((char) m_tpXSSChars[i]);
				}
				return true;
			}
		}
		return false;
	}
}
