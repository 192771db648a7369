package bralazo.logmanager;

import bralazo.log.LogFileName;

/**
 * Reads one body line of a phase detection result (.amd) file:
 * "cacheSize,windowSize,threshold,scope,length" followed by ",headIndex,byteOffset" for each
 * phase, e.g. "50,50,0.1,700,600,0,0,301,14123".
 */
public class PhaseDetectionResultParser {
	private static final String SEPARATOR = ",";
	/* cache size, window size, threshold, scope, length */
	private static final int PARAM_COUNT = 5;

	/**
	 * @param list the list the result belongs to
	 * @param line a body line of the file
	 * @param logFileName the log the byte offsets point into
	 * @return the result, or null if the line cannot be read
	 */
	public static PhaseDetectionResult parseLine(PhaseDetectionResultList list, String line, LogFileName logFileName) {
		// The -1 limit keeps trailing empty fields. A trailing comma then makes the count odd, or
		// fails as a number, instead of being ignored.
		String[] tokens = line.split(SEPARATOR, -1);
		// Every phase needs both its head index and its byte offset.
		if (tokens.length < PARAM_COUNT || (tokens.length - PARAM_COUNT) % 2 != 0) {
			return null;
		}
		try {
			PhaseDetectionResult.PhaseParams params = new PhaseDetectionResult.PhaseParams(
					Integer.parseInt(tokens[0].trim()),
					Integer.parseInt(tokens[1].trim()),
					Double.parseDouble(tokens[2].trim()),
					Integer.parseInt(tokens[3].trim()));
			int length = Integer.parseInt(tokens[4].trim());
			int count = (tokens.length - PARAM_COUNT) / 2;
			int[] heads = new int[count];
			long[] offsets = new long[count];
			for (int i = 0; i < count; i++) {
				heads[i] = Integer.parseInt(tokens[PARAM_COUNT + i * 2].trim());
				offsets[i] = Long.parseLong(tokens[PARAM_COUNT + i * 2 + 1].trim());
				// Heads must lie in the trace and both heads and offsets must ascend, or the
				// phases would have no valid range.
				if (heads[i] < 0 || heads[i] >= length || offsets[i] < 0
						|| (i > 0 && (heads[i] <= heads[i - 1] || offsets[i] <= offsets[i - 1]))) {
					return null;
				}
			}
			return new PhaseDetectionResult(list, logFileName, params, length, heads, offsets);
		} catch (NumberFormatException e) {
			// One unreadable number rejects the whole line.
			return null;
		}
	}
}
