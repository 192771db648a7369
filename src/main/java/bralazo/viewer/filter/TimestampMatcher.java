/*
 * Subclass of IDMatcher that passes its pattern straight to the IDMatcher constructor.
 */
package bralazo.viewer.filter;

public class TimestampMatcher extends IDMatcher {
	public TimestampMatcher(String pattern) {
		super(pattern);
	}
}
