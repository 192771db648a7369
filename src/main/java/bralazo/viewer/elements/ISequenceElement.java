/*
 * Marker interface with no members that lets SelectableElement hold a Sequence, SequenceBlock,
 * SequenceLoop or SequenceObject alike.
 */
package bralazo.viewer.elements;

public interface ISequenceElement {
}
