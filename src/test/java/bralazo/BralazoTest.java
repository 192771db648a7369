package bralazo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class BralazoTest extends TestCase {
	public void testVersionPrintsFourLines() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			Bralazo.printVersion();
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString().split("\n");
		assertEquals(4, lines.length);
		assertTrue(lines[0].startsWith("Bralazo 1.0"));
	}
}
