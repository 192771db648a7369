/*
 * Derives the paths of related files from a log file path by appending fixed suffixes. At
 * construction it also creates three files in the system temp directory, returned by getActorFile,
 * getCacheFile and getCacheUpdateFrequency. The path getters build a new File on each call, while
 * the temp-file getters return the same File objects every time. deleteTemporaryFiles removes the
 * three temp files, and nothing else in this class deletes them.
 */
package bralazo.phase;

import java.io.File;
import java.io.IOException;

public class Filepath {
	private String logFilePath;
	private String annotatedLogFile;
	private String threadFile;
	private String phaseFile;
	private File actors;
	private File flag_C;
	private File cacheUpdateFrequency;

	public Filepath(final String logFilePath) throws IOException {
		this.logFilePath = logFilePath;
		annotatedLogFile = logFilePath + ".4amidaSep";
		threadFile = logFilePath + ".threads";
		phaseFile = logFilePath + ".amd";

		// create temporary file
		actors = File.createTempFile("bralazo.phase.Filepath.actor", "tmp");
		flag_C = File.createTempFile("bralazo.phase.Filepath.flag_C", "tmp");
		cacheUpdateFrequency = File.createTempFile("bralazo.phase.Filepath.freq_CW", "tmp");
	}

	public File getPhaseFile() {
		return new File(phaseFile);
	}

	public File getOriginalLogFile() {
		return new File(logFilePath);
	}

	public File getAnnotatedLogFile() {
		return new File(annotatedLogFile);
	}

	public File getThreadFile() {
		return new File(threadFile);
	}

	public File getCacheUpdateFrequency() {
		return cacheUpdateFrequency;
	}

	public File getActorFile() {
		return actors;
	}

	public File getCacheFile() {
		return flag_C;
	}

	public void deleteTemporaryFiles() {
		actors.delete();
		flag_C.delete();
		cacheUpdateFrequency.delete();
	}
}
