/*
 * Parses one SRT text with a byte-order mark and CRLF line endings, and checks that times become
 * milliseconds, bodies keep their lines, and a block whose arrow is malformed is left out.
 */
package com.galratec.subtitles;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;

public class ParseSrtTest {

	@Test
	public void readsTimesAndBodiesAndSkipsAMalformedBlock() throws Exception {
		// The text starts with a byte-order mark; the first time must still be read correctly.
		String srt = "\uFEFF1\r\n"
				+ "00:00:01,500 --> 00:00:03,000\r\n"
				+ "Hello\r\n"
				+ "\r\n"
				+ "2\r\n"
				+ "00:00:04,000 -> 00:00:05,000\r\n"
				+ "no arrow, skipped\r\n"
				+ "\r\n"
				+ "3\r\n"
				+ "01:02:03,004 --> 01:02:05,000\r\n"
				+ "first line\r\n"
				+ "second line\r\n";

		ArrayList<ParseSrt.Srt> list = new ParseSrt().parseSrt(
				new ByteArrayInputStream(srt.getBytes("UTF-8")), "UTF-8");

		assertEquals(2, list.size());
		assertEquals(1500, list.get(0).getBeginTime());
		assertEquals(3000, list.get(0).getEndTime());
		assertEquals("Hello", list.get(0).getSrtBody());
		// 01:02:03,004 gives 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004 ms.
		assertEquals(3723004, list.get(1).getBeginTime());
		assertEquals(3725000, list.get(1).getEndTime());
		assertEquals("first line\nsecond line", list.get(1).getSrtBody());
	}
}
