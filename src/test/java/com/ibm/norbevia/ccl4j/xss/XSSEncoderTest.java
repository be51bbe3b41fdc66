/*
 * Pins down observed encoder output: plain text passes through, text with a marked character gets
 * start and end markers, and the check reports one match.
 */
package com.ibm.norbevia.ccl4j.xss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import org.junit.jupiter.api.Test;

class XSSEncoderTest
{
	@Test
	void tpXSSEncodeWrapsOnlyTextThatNeedsIt()
	{
		assertEquals("plain *_ text", XSSEncoder.tpXSSEncode("plain *_ text"));
		assertEquals("XSSSTARTa_3cbXSSEND", XSSEncoder.tpXSSEncode("a<b"));
		// '%' alone triggers wrapping but is written as '*', not as a hex code.
		assertEquals("XSSSTART50*XSSEND", XSSEncoder.tpXSSEncode("50%"));
	}

	@Test
	void tpXSSEncodeRejectsNullText()
	{
		assertThrows(CCLRuntimeException.class, () -> XSSEncoder.tpXSSEncode(null));
	}

	@Test
	void wrapAndXSSEncodeEncodesEveryMarkedCharacter()
	{
		// Here a literal '*' becomes _2a, so it cannot clash with the '*' written for '%'.
		assertEquals("XSSSTARTx*_2a_5f_3c_27_3eyXSSEND", XSSEncoder.wrapAndXSSEncode("x%*_<'>y"));
		assertEquals("XSSSTARTXSSEND", XSSEncoder.wrapAndXSSEncode(""));
		// six marked characters fill the working buffer once before the end
		assertEquals("XSSSTART_3c_3c_3c_3c_3c_3cXSSEND", XSSEncoder.wrapAndXSSEncode("<<<<<<"));
	}

	@Test
	void containsXSSCharReportsTheFirstInTableOrder()
	{
		StringBuffer found = new StringBuffer("old");
		// '<' is reported though '>' comes first in the text, and the old buffer text is replaced.
		assertTrue(XSSEncoder.containsXSSChar("a>b'c<", found));
		assertEquals("<", found.toString());
		assertTrue(XSSEncoder.containsXSSChar("it's", null));
		// '%' is not reported even though it makes tpXSSEncode wrap.
		assertFalse(XSSEncoder.containsXSSChar("100%", found));
	}
}
