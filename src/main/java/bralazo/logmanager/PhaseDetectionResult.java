package bralazo.logmanager;

import bralazo.gui.ContentPainter;
import bralazo.log.LogFileName;
import bralazo.util.FileRangeInputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * One result of phase detection (one parameter combination): the phases found in the trace. It
 * paints the Phases cell of its row, each phase a bar from its head to the next head (or to the
 * end of the trace) at the positions the result list gives.
 */
public class PhaseDetectionResult implements ContentPainter {
	/**
	 * Parameters of the phase detection that produced a result.
	 */
	public static class PhaseParams {
		private int cacheSize;
		private int windowSize;
		private double frequencyThreshold;
		private int headSearchDistance;

		public PhaseParams(int cacheSize, int windowSize, double frequencyThreshold, int headSearchDistance) {
			this.cacheSize = cacheSize;
			this.windowSize = windowSize;
			this.frequencyThreshold = frequencyThreshold;
			this.headSearchDistance = headSearchDistance;
		}

		public int getCacheSize() {
			return cacheSize;
		}

		public int getWindowSize() {
			return windowSize;
		}

		public double getFrequencyThreshold() {
			return frequencyThreshold;
		}

		public int getHeadSearchDistance() {
			return headSearchDistance;
		}
	}

	/* vertical space left above and below a bar */
	private static final int BAR_MARGIN = 3;

	private PhaseDetectionResultList list;
	private LogFileName logFileName;
	private PhaseParams params;
	private int length;
	private int[] heads;
	private long[] offsets;
	/* method names shown in the tooltip, read from the log on first hover of each phase */
	private String[] methodNames;

	/**
	 * @param list the list that gives the scaled positions
	 * @param logFileName the (annotated) log the byte offsets point into, with its thread file
	 * @param params detection parameters
	 * @param length number of calls in the trace
	 * @param heads call index of each phase head, ascending
	 * @param offsets byte offset of each phase head's call line in the log
	 */
	public PhaseDetectionResult(PhaseDetectionResultList list, LogFileName logFileName, PhaseParams params, int length, int[] heads, long[] offsets) {
		this.list = list;
		this.logFileName = logFileName;
		this.params = params;
		this.length = length;
		this.heads = heads;
		this.offsets = offsets;
		// One cached name list per phase. A null entry means it has not been read yet.
		this.methodNames = new String[heads.length];
	}

	public PhaseParams getPhaseParams() {
		return params;
	}

	public int getLength() {
		return length;
	}

	public int getPhaseCount() {
		return heads.length;
	}

	public int getPhaseHead(int phase) {
		return heads[phase];
	}

	/**
	 * Call index where a phase ends (exclusive): the next head, or the trace length.
	 */
	private int getPhaseTail(int phase) {
		if (phase + 1 < heads.length) {
			return heads[phase + 1];
		}
		return length;
	}

	/**
	 * Byte offset where a phase ends (exclusive), -1 for the last phase (the end of the log).
	 */
	private long getPhaseEndOffset(int phase) {
		// The last phase has no next offset, so it runs to the end of the log.
		if (phase + 1 < offsets.length) {
			return offsets[phase + 1];
		}
		return LogFileName.PHASE_WHOLE;
	}

	private int toPixel(int timestamp, int x, int width) {
		// Every row uses the list's shared scale, so bars line up across rows. For example,
		// position 0.25 at width 400 and x 10 gives pixel 110.
		return x + (int)Math.round(list.getScaledPosition(timestamp) * width);
	}

	/**
	 * Returns the phase drawn under cursorX, or -1.
	 */
	private int findPhase(int x, int width, int cursorX) {
		for (int i = 0; i < heads.length; i++) {
			int left = toPixel(heads[i], x, width);
			// A phase narrower than a pixel still covers one pixel, the same as the bar that draw
			// paints, so it can still be hovered. Where pixels overlap, the earlier phase wins.
			int right = Math.max(toPixel(getPhaseTail(i), x, width), left + 1);
			if (left <= cursorX && cursorX < right) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void draw(Display display, GC gc, int x, int y, int width, int height) {
		Color oldBackground = gc.getBackground();
		Color oldForeground = gc.getForeground();
		Color[] colors = { display.getSystemColor(SWT.COLOR_DARK_CYAN), display.getSystemColor(SWT.COLOR_CYAN) };
		gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
		for (int i = 0; i < heads.length; i++) {
			int left = toPixel(heads[i], x, width);
			int barWidth = Math.max(toPixel(getPhaseTail(i), x, width) - left, 1);
			// Colors alternate so that neighbouring phases can be told apart.
			gc.setBackground(colors[i % colors.length]);
			gc.fillRectangle(left, y + BAR_MARGIN, barWidth, height - BAR_MARGIN * 2);
			// The outline is one pixel smaller than the fill so it stays inside the filled area.
			gc.drawRectangle(left, y + BAR_MARGIN, barWidth - 1, height - BAR_MARGIN * 2 - 1);
		}
		gc.setBackground(oldBackground);
		gc.setForeground(oldForeground);
	}

	@Override
	public void onMouseMove(Control hostControl, int x, int y, int width, int height, int cursorX, int cursorY) {
		int phase = findPhase(x, width, cursorX);
		if (phase < 0) {
			// The cursor is in the Phases cell but over no bar, for example past the end of a
			// shorter trace.
			list.onMouseLeave();
			return;
		}
		String hint = getHint(phase);
		// The tooltip is only replaced when it changes, so it does not flicker as the mouse moves.
		if (!hint.equals(hostControl.getToolTipText())) {
			hostControl.setToolTipText(hint);
		}
	}

	@Override
	public void onDoubleClicked(Control hostControl, int x, int y, int width, int height, int cursorX, int cursorY) {
		int phase = findPhase(x, width, cursorX);
		if (phase >= 0) {
			// Opens only this phase's byte range of the log.
			BralazoLauncher.open(hostControl.getShell(), new LogFileName(logFileName, offsets[phase], getPhaseEndOffset(phase)));
		}
	}

	@Override
	public void onClicked(Control hostControl, int x, int y, int width, int height, int cursorX, int cursorY) {
	}

	/**
	 * Tooltip of a phase: its number, its range of calls and bytes, and the first methods
	 * called in it.
	 */
	private String getHint(int phase) {
		StringBuilder hint = new StringBuilder();
		hint.append("Phase ").append(phase + 1).append(" of ").append(heads.length);
		// The tail is exclusive. For example, heads 0 and 301 in a trace of 600 calls give calls 0
		// - 299 for the first phase and 301 - 599 for the second.
		hint.append("\ncalls ").append(heads[phase]).append(" - ").append(getPhaseTail(phase) - 1);
		hint.append("\nbytes ").append(offsets[phase]).append(" - ");
		long end = getPhaseEndOffset(phase);
		hint.append(end == LogFileName.PHASE_WHOLE ? "end of log" : Long.toString(end));
		if (methodNames[phase] == null) {
			// The names are read once per phase, on the first hover, so moving the mouse does not
			// read the file again.
			methodNames[phase] = readMethodNames(phase);
		}
		if (methodNames[phase].length() > 0) {
			hint.append("\n").append(methodNames[phase]);
		}
		return hint.toString();
	}

	/**
	 * Reads the phase's byte range of the log and returns the first distinct methods called in
	 * it ("Class.method", one a line), at most BralazoProperty.getPhaseMethodCountForTooltip().
	 */
	private String readMethodNames(int phase) {
		int max = BralazoProperty.getInstance().getPhaseMethodCountForTooltip();
		LinkedHashSet<String> names = new LinkedHashSet<>();
		// A maximum of 0 or less skips the file and gives an empty name list.
		if (max > 0) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileRangeInputStream(new FileInputStream(logFileName.getFileObject()), offsets[phase], getPhaseEndOffset(phase))))) {
				String line;
				// The set drops repeated methods, so only distinct names count toward max.
				while (names.size() < max && (line = reader.readLine()) != null) {
					String name = getMethodName(line);
					if (name != null) {
						names.add(name);
					}
				}
			} catch (IOException e) {
				// The error text is cached like a name list, so the file is not read again for
				// this phase.
				return "(cannot read " + logFileName.getLogfile() + ")";
			}
		}
		return String.join("\n", names);
	}

	/**
	 * "Class.method" of a call line "[@thread] count [From:n] type Class(id).method(args){", or
	 * null for any other line.
	 */
	private static String getMethodName(String line) {
		line = line.trim();
		// Exit lines contain '}', and only call lines end with '{'.
		if (line.indexOf('}') >= 0 || !line.endsWith("{")) {
			return null;
		}
		String signature = line.substring(line.lastIndexOf(' ') + 1);
		int objectOpen = signature.indexOf('(');
		int objectClose = signature.indexOf(").");
		if (objectOpen <= 0 || objectClose < objectOpen) {
			return null;
		}
		int argsOpen = signature.indexOf('(', objectClose + 2);
		if (argsOpen < 0) {
			return null;
		}
		// "Foo(3).bar(int){" gives "Foo.bar". The + 2 skips the ")." between the object id and the
		// method name.
		return signature.substring(0, objectOpen) + "." + signature.substring(objectClose + 2, argsOpen);
	}
}
