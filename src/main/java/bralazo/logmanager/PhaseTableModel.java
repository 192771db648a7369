package bralazo.logmanager;

import bralazo.gui.ContentPainter;
import bralazo.gui.TableModel;
import bralazo.gui.TableModelListener;
import bralazo.log.LogFileName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Table model for phase detection results loaded from an .amd-style file. Each row is one result
 * and the phase scale is shared across all rows, so every row maps a timestamp to the same column
 * position.
 */
public class PhaseTableModel implements TableModel, PhaseDetectionResultList{
	private enum PARSE_STATE{
		BEFORE_HEADER,
		HEADER,
		BODY
	}
	
	final private static String[] cols = { "cache", "window", "th", "m", "Phases" };
	private List<PhaseDetectionResult> result = new ArrayList<>();
	private TableModelListener listener;
	private PhaseScale phaseScale = new PhaseScale(0, new int[] {});
	private PhaseScale.PHASE_SCALE_OPTION scaleOption = PhaseScale.PHASE_SCALE_OPTION.NORMAL;
	
	/* File Format Constant */
	private static final String FILE_COMMENT_LINE = "#";
	private static final String FILE_HEADER_BEGIN = "<bralazo>";
	private static final String FILE_HEADER_END = "</bralazo>";
	private static final String FILE_LOGFILE = "logfile";
	private static final String FILE_THREADFILE = "threadfile";

	@Override
	public int getColumnType(int col) {
		// Column 2 is the frequency threshold and column 4 is the phase profile. The other columns
		// are integers, which is how getCell renders them as numbers.
		if (col == 2) {
			/* frequency threshold */
			return COLUMN_TYPE_DOUBLE;
		} else if (col == 4) {
			/* phase profile */
			return COLUMN_TYPE_STRING;
		}
		return COLUMN_TYPE_INT;
	}

	@Override
	public void addListener(TableModelListener listener) {
		this.listener = listener;
	}

	@Override
	public int getColumnCount() {
		return cols.length;
	}

	@Override
	public String getColumnName(int col) {
		return cols[col];
	}

	@Override
	public int getRowCount() {
		return result.size();
	}

	@Override
	public String getCell(int col, int row) {
		PhaseDetectionResult item = result.get(row);
		switch (col) {
		case 0:
			return Integer.toString(item.getPhaseParams().getCacheSize());
		case 1:
			return Integer.toString(item.getPhaseParams().getWindowSize());
		case 2:
			return Double.toString(item.getPhaseParams().getFrequencyThreshold());
		case 3:
			return Integer.toString(item.getPhaseParams().getHeadSearchDistance());
		default:
			// Column 4 returns only the row index; the phase cell itself is drawn through
			// getContent.
			return String.valueOf(row);
		}
	}

	@Override
	public ContentPainter getContent(int row) {
		return result.get(row);
	}
	
	private static class InvalidFileFormatException extends IOException {
		private static final long serialVersionUID = -56248561105430782L;
		public InvalidFileFormatException() { }
	}
	
	/**
	 * Load specified phase detection result file.
	 * @param f Phase detection result file
	 */
	public void load(File f) {
		List<PhaseDetectionResult> list = new ArrayList<>();
		try {
			LineNumberReader reader = new LineNumberReader(new FileReader(f));
			Logger.getInstance().println("Read: " + f.getAbsolutePath());
			try {
				/* read until EOF */
				String line; 
				File logFile = null;
				File threadFile = null;

				line = reader.readLine();
				PARSE_STATE state = PARSE_STATE.BEFORE_HEADER;
				
				while (line != null) {
					// Comment lines are skipped in every state, including before the header and
					// inside the body.
					if(line.startsWith(FILE_COMMENT_LINE)){
						/* comment line; do nothing */
					} else if(state == PARSE_STATE.BEFORE_HEADER) {
						// The first non-comment line must be the header begin tag
						// (case-insensitive). Any other line ends parsing, and the results
						// collected so far stay in the list.
						if(!line.equalsIgnoreCase(FILE_HEADER_BEGIN)) {
							throw new InvalidFileFormatException();
						}
						
						state = PARSE_STATE.HEADER;
					} else if(state == PARSE_STATE.HEADER) {
						/* parse meta data */
						if(line.equalsIgnoreCase(FILE_HEADER_END)) {
							state = PARSE_STATE.BODY;
						} else {
							// Split at the first "=" only, so a value such as a log name may
							// itself contain "="; a line with no "=" at all is a format error.
							// Unknown keys are accepted and ignored.
							String[] key_value = line.split("=", 2);
							if(key_value.length != 2) {
								throw new InvalidFileFormatException();
							}
							if(key_value[0].equals(FILE_LOGFILE)) {
								logFile = getFile(f, key_value[1]);
							} else if(key_value[0].equals(FILE_THREADFILE)) {
								threadFile = getFile(f, key_value[1]);
							}
						}
					} else {
						assert(state == PARSE_STATE.BODY);

						// logFile and threadFile are only set by header keys. A body line reached
						// before both "logfile" and "threadfile" were given is a format error.
						if (logFile == null || threadFile == null) {
							throw new InvalidFileFormatException();
						}
						PhaseDetectionResult item = PhaseDetectionResultParser.parseLine(this, line, new LogFileName(logFile.getAbsolutePath(), threadFile.getAbsolutePath()));
						if (item != null) {
							list.add(item);
						} else {
							// A body line that fails to parse is logged and skipped; loading
							// continues with the next line.
							Logger.getInstance().println("Error in line " + reader.getLineNumber());
						}
					}
					line = reader.readLine();
				}
			} catch(InvalidFileFormatException e) {
				Logger.getInstance().println("Invalid format in line " + reader.getLineNumber());
			} finally {
				reader.close();
			}
		} catch (FileNotFoundException e) {
			Logger.getInstance().println("File Not Found: " + f.getAbsolutePath());
		} catch (IOException e) {
			Logger.getInstance().println(e.getLocalizedMessage());
		}
		/* Replace the model data with the loaded results (even if loading failed)
		 * and notify the listener.
		 */
		result = list;
		updatePhaseScale();
		// listener must have been set by addListener before load is called, otherwise this throws.
		listener.update();
	}

	private File getFile(File amidafile, String filename) {
		File f = new File(filename);
		// A path counts as absolute only if it already equals its own absolute form. Anything else
		// is resolved against the directory of the .amd file.
		if(f.getAbsolutePath().equals(filename)) {
			/* Full path specified */
			return f;
		} else {
			/* relative path; assumes that the file is located at the same 
			 * directory as amidafile */
			return new File(amidafile.getParent(), filename);
		}
	}

	/**
	 * Update phase scale (i.e., function from timestamp to column position)
	 */
	private void updatePhaseScale() {
		int size = computeMaxTraceSize();
		int[] phaseTransition = computePhaseTransitionPoints();
		phaseScale = new PhaseScale(size, phaseTransition);
	}

	/**
	 * find maximum length
	 */
	private int computeMaxTraceSize() {
		int max = 0;
		for (PhaseDetectionResult item : result) {
			max = Math.max(max, item.getLength());
		}
		return max;
	}
	
	/**
	 * Returns phase transition points in ascending order.
	 * The set contains the head of every phase and the length of every result.
	 */
	private int[] computePhaseTransitionPoints() {
		TreeSet<Integer> transitionPoints = new TreeSet<>();
		for(PhaseDetectionResult item : result) {
			for(int i = 0; i < item.getPhaseCount(); i++) {
				transitionPoints.add(item.getPhaseHead(i));
			}
			
			// Result lengths are added as points as well, so each trace end is a boundary. For
			// example, heads {0,10} and {0,25} with lengths 40 and 30 give {0,10,25,30,40}.
			transitionPoints.add(item.getLength());
		}
		
		Object[] array = transitionPoints.toArray();
		int[] ret = new int[transitionPoints.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = (Integer)array[i];
		}
		return ret;
	}
	
	/**
	 * Set scale option (NORMAL/SQRT/LOGSCALE) 
	 */
	public void setPhaseScaleOption(PhaseScale.PHASE_SCALE_OPTION option) {
		// Re-selecting the current option does not trigger a repaint.
		if(this.scaleOption != option) {
			this.scaleOption = option;
			listener.update();
		}
	}

	/**
	 * Get scaled position of specified phase timestamp 
	 */
	@Override
	public double getScaledPosition(int phaseTimestamp) {
		return phaseScale.getScale(phaseTimestamp, scaleOption);
	}

	/**
	 * Get phase interval file position 
	 */
	public int getPhaseFilePos(int phaseTimestamp) {
		return -1;
	}

	/**
	 * Mouse leaves a column. (for PhaseDetectionResultList interface) 
	 */
	@Override
	public void onMouseLeave() {
		listener.hideHint();
	}

}
