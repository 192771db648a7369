package bralazo.log;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeFaultTest;
import bralazo.log.java.JavaClassOrInterface;
import bralazo.log.java.JavaMethod;

import java.io.IOException;
import java.io.UncheckedIOException;

import junit.framework.TestCase;

public class TextLogFileTest extends TestCase {

	/** A log that cannot be read is an error, not an empty log. */
	public void testMissingLogThrows() {
		try {
			new TextLogFile(new LogFileName("no-such-dir/missing.log")).getEntries();
			fail("a missing log reads as empty");
		} catch (UncheckedIOException e) {
		}
	}

	/** The method counts are those of the distinct methods read. */
	public void testMethodCountOfClass() throws IOException {
		CallNode main = (CallNode) CallTreeFaultTest.read("1 void p.Counted(1).main(){",
				"2 void p.Counted(1).a(){", "}", "3 void p.Counted(1).a(){", "}", "4 void p.Counted(1).a(int){", "}",
				"}").getTopNodeList().get(0);
		JavaClassOrInterface counted = ((JavaMethod) main.getMethod()).getDefinedPlace();
		assertEquals(3, JavaMethod.getMethodNum(counted));
	}
}
