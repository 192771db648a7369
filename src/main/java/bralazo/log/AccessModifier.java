/*
 * Marker interface for access modifiers; it adds nothing to the name accessor that Modifier
 * declares.
 */
package bralazo.log;

public interface AccessModifier extends Modifier {

}
