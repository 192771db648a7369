package bralazo.logmanager;

/**
 * StringBuilder for string command
 *
 */
public class CommandBuilder {
	private StringBuilder builder = new StringBuilder();
	
	public CommandBuilder() {
	}

	/**
	 * Each token gets a trailing space, with no quoting, so the result always ends in a space.
	 */
	public void append(String s) {
		builder.append(s);
		builder.append(" ");
	}
	
	public String toString() {
		return builder.toString();
	}
}
