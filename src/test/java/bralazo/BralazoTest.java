/*
 * Checks that the version printout is three lines long and starts with the expected header line,
 * by capturing System.out.
 */
package bralazo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class BralazoTest extends TestCase {
	public void testVersionLines() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			Bralazo.printVersion();
		} finally {
			// Restored in finally, so a failing call still leaves System.out working for later
			// tests.
			System.setOut(out);
		}
		String[] lines = buffer.toString().split("\n");
		assertEquals(3, lines.length);
		assertEquals("Bralazo 1.0 (WODA 2008)", lines[0]);
	}
}
