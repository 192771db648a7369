/*
 * Subclass of IDMatcher that only hands its pattern to the IDMatcher constructor.
 */
package bralazo.viewer.filter;

public class ObjectIDMatcher extends IDMatcher {
	public ObjectIDMatcher(String pattern) {
		super(pattern);
	}
}
