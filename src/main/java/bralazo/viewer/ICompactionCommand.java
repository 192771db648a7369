/*
 * Adds four int constants, numbered 1 to 4 and implicitly final, to the command type.
 */
package bralazo.viewer;

public interface ICompactionCommand extends IBralazoCommand {
	public static int SIMPLE_LOOP= 1;
	public static int ALLOW_OBJECT_DIFFERENCE= 2;
	public static int ALLOW_MISSING_METHOD= 3;
	public static int RECURSIVE_CALL= 4;
}
