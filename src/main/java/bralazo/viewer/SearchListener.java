/*
 * Three search callbacks, one per search target, each taking the text, a regex flag and a
 * direction flag.
 */
package bralazo.viewer;

/**
 * Search Listener
 */
public interface SearchListener {
	public void searchObject(String text, boolean useRegex, boolean searchForward);
	public void searchCall(String text, boolean useRegex, boolean searchForward);
	public void searchReturn(String text, boolean useRegex, boolean searchForward);
}
