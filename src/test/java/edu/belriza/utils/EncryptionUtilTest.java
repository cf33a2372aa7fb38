/*
 * Tests EncryptionUtil's encode and decode with a numeric shift and with a string key, and tests
 * its command line. A helper runs main with System.out redirected and returns the printed text.
 * The tests check round trips over printable characters, the output format and the usage messages
 * for bad arguments.
 */
package edu.belriza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EncryptionUtilTest {
	/**
	 * System.out is restored in finally, so a failing main cannot leave later output captured.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			EncryptionUtil.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	@Test
	public void encodeAndDecodeGiveBackPrintableText() {
		StringBuilder text = new StringBuilder();
		// Builds the 93 characters from '!' (33) to '}' (125) for the round-trip checks.
		for (char c = 33; c <= 125; c++)
			text.append(c);
		String printable = text.toString();
		// With shift 35, "a" encodes to "'".
		assertEquals("'", EncryptionUtil.encode("a", 35));
		assertEquals(printable, EncryptionUtil.decode(EncryptionUtil.encode(printable, 35), 35));
		assertEquals(printable, EncryptionUtil.decode(EncryptionUtil.encode(printable, "main"), "main"));
		// "ab" averages to 97, capped to 92
		assertEquals(EncryptionUtil.encode(printable, 92), EncryptionUtil.encode(printable, "ab"));
	}

	@Test
	public void mainEncodesAndDecodes() {
		assertEquals("OUTPUT: '()", run("-type", "encode", "-d", "35", "abc"));
		assertEquals("OUTPUT: abc", run("-type", "decode", "-d", "35", "'()"));
		// The "OUTPUT: " prefix is stripped so the encoded text can be decoded again.
		String encoded = run("-type", "encode", "-k", "main", "s3cret").substring("OUTPUT: ".length());
		assertEquals("OUTPUT: s3cret", run("-type", "decode", "-k", "main", encoded));
	}

	@Test
	public void mainPrintsUsageForBadArguments() {
		// Without -d or -k, main prints only usage.
		assertTrue(run("-type", "encode", "abc").startsWith("Usage:"));
		String notNumber = run("-type", "encode", "-d", "x", "abc");
		// A non-numeric -d prints the number message and then usage.
		assertTrue(notNumber.startsWith("-d : Number") && notNumber.contains("Usage:"));
		assertTrue(run("-type", "encode", "-d", "-3", "abc").startsWith("Usage:"));
		// An unknown -type prints only the type message, with no usage text.
		assertEquals("-type : encode or decode", run("-type", "zip", "-d", "3", "abc"));
	}
}
