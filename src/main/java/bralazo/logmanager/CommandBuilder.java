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

	/**
	 * Splits a command line at white space, as Runtime.exec(String) does, but keeps a part in
	 * double quotes together, without its quotes: java -classpath "my dir" Main gives the four
	 * arguments java, -classpath, my dir and Main.
	 */
	public static String[] split(String command) {
		CommandBuilder cmd = new CommandBuilder();
		StringBuilder argument = null;
		boolean quoted = false;
		for (char c : command.toCharArray()) {
			if (Character.isWhitespace(c) && !quoted) {
				if (argument != null) {
					cmd.append(argument.toString());
					argument = null;
				}
				continue;
			}
			if (argument == null) {
				argument = new StringBuilder();
			}
			if (c == '"') {
				quoted = !quoted;
			} else {
				argument.append(c);
			}
		}
		if (argument != null) {
			cmd.append(argument.toString());
		}
		if (cmd.arguments.isEmpty()) {
			throw new IllegalArgumentException("Empty command");
		}
		return cmd.toArray();
	}
	
	public String toString() {
		return builder.toString();
	}
}
