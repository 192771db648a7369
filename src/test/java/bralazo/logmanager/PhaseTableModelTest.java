package bralazo.logmanager;

import bralazo.gui.TableModelListener;
import bralazo.log.LogFileName;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * Loading a phase detection result (.amd) file into the table model, and the lines the parser
 * rejects.
 */
public class PhaseTableModelTest extends TestCase {
	/**
	 * The header names the annotated log and the thread file. Body lines come after </bralazo>.
	 */
	private static final String HEADER = "<bralazo>\nlogfile=run.log.4amidaSep\nthreadfile=run.log.threads\n</bralazo>\n";
	private PhaseTableModel model;
	private int updates;

	@Override
	protected void setUp() {
		model = new PhaseTableModel();
		model.addListener(new TableModelListener() {
			public void update() {
				updates++;
			}
			public void hideHint() {
			}
		});
	}

	private File write(String content) throws IOException {
		File f = File.createTempFile("phase", ".amd");
		f.deleteOnExit();
		FileWriter writer = new FileWriter(f);
		writer.write(content);
		writer.close();
		return f;
	}

	/**
	 * One row per readable body line; the unreadable line is skipped.
	 */
	public void testLoad() throws IOException {
		// The leading fields are followed by (head, offset) pairs: the first line holds two pairs
		// and the third line one.
		model.load(write(HEADER + "50,100,0.1,700,600,0,0,301,14123\nnot a result\n200,300,0.2,500,600,0,0\n"));
		// Only one update fires per load, even when a line is skipped.
		assertEquals(1, updates);
		assertEquals(2, model.getRowCount());
		assertEquals("50", model.getCell(0, 0));
		assertEquals("100", model.getCell(1, 0));
		assertEquals("0.1", model.getCell(2, 0));
		assertEquals("700", model.getCell(3, 0));
		PhaseDetectionResult result = (PhaseDetectionResult)model.getContent(0);
		// The fifth field is the trace length.
		assertEquals(600, result.getLength());
		assertEquals(2, result.getPhaseCount());
		assertEquals(301, result.getPhaseHead(1));
		assertEquals(1, ((PhaseDetectionResult)model.getContent(1)).getPhaseCount());
		// In the first row's 600-call trace, position 300 scales to 300 / 600 = 0.5.
		assertEquals(0.5, model.getScaledPosition(300), 1e-9);
	}

	/**
	 * A file that starts with a body line is rejected as a whole.
	 */
	public void testFileWithoutHeader() throws IOException {
		model.load(write("50,100,0.1,700,600,0,0,301,14123\n"));
		// The listener fires even when nothing loads.
		assertEquals(1, updates);
		assertEquals(0, model.getRowCount());
	}

	/**
	 * A header without the thread file is rejected, and the table stays empty; a log name may
	 * hold "=".
	 */
	public void testHeaderFiles() throws IOException {
		model.load(write("<bralazo>\nlogfile=run.log.4amidaSep\n</bralazo>\n50,100,0.1,700,600,0,0\n"));
		assertEquals(0, model.getRowCount());
		// This gives "logfile=run=1.log.4amidaSep": only the first "=" may split the key from the
		// value.
		model.load(write(HEADER.replace("run.log", "run=1.log") + "50,100,0.1,700,600,0,0\n"));
		assertEquals(1, model.getRowCount());
	}

	public void testUnreadableLines() {
		LogFileName name = new LogFileName("run.log.4amidaSep", "run.log.threads");
		assertNull(PhaseDetectionResultParser.parseLine(model, "", name));
		// Four fields are too few: the five leading fields are required.
		assertNull(PhaseDetectionResultParser.parseLine(model, "50,100,0.1,700", name));
		// Six fields leave half of a pair.
		assertNull(PhaseDetectionResultParser.parseLine(model, "50,100,0.1,700,600,0", name));
		assertNull(PhaseDetectionResultParser.parseLine(model, "50,x,0.1,700,600,0,0", name));
		// Whole pairs are not enough on their own: this line lists head 301 before head 0.
		assertNull(PhaseDetectionResultParser.parseLine(model, "50,100,0.1,700,600,301,14123,0,0", name));
		// Five fields with no pairs are accepted.
		assertNotNull(PhaseDetectionResultParser.parseLine(model, "50,100,0.1,700,600", name));
	}
}
