/*
 * Reads a one-thread log whose main() calls a() twice and a(int) once, all on class p.Counted, and
 * checks that the class counts three methods: main, a() and a(int), with the repeated a() counted
 * once.
 */
package bralazo.log.java;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeFaultTest;

import java.io.IOException;

import junit.framework.TestCase;

public class JavaMethodTest extends TestCase {

	/** The method counts are those of the distinct methods read. */
	public void testMethodCountOfClass() throws IOException {
		CallNode main = (CallNode) CallTreeFaultTest.read("1 void p.Counted(1).main(){",
				"2 void p.Counted(1).a(){", "}", "3 void p.Counted(1).a(){", "}", "4 void p.Counted(1).a(int){", "}",
				"}").getTopNodeList().get(0);
		JavaClassOrInterface counted = ((JavaMethod) main.getMethod()).getDefinedPlace();
		assertEquals(3, JavaMethod.getMethodNum(counted));
	}
}
