package bralazo.logmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * StringBuilder for string command, which also keeps the command as an argument list
 *
 */
public class CommandBuilder {
	private StringBuilder builder = new StringBuilder();
	private List<String> arguments = new ArrayList<String>();
	
	public CommandBuilder() {
	}

	/**
	 * Each token is one argument, spaces and all. In the text form it gets a trailing space, with
	 * no quoting, so the text always ends in a space.
	 */
	public void append(String s) {
		builder.append(s);
		builder.append(" ");
		arguments.add(s);
	}

	/**
	 * Appends each whitespace-separated option of s as an argument of its own.
	 */
	public void appendOptions(String s) {
		StringTokenizer tokens = new StringTokenizer(s);
		while (tokens.hasMoreTokens()) {
			append(tokens.nextToken());
		}
	}

	public String[] toArray() {
		return arguments.toArray(new String[arguments.size()]);
	}
	
	public String toString() {
		return builder.toString();
	}
}
