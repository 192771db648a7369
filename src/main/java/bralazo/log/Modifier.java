/*
 * A modifier known only by the name that getModifierName returns.
 */
package bralazo.log;

public interface Modifier {
    public String getModifierName();
}
