/*
 * Listener interface with two callbacks, changing and changed, each handed a SequenceDiagramModel.
 */
package bralazo.viewer;

public interface ModelChangeListener {
	void changing(SequenceDiagramModel model);
	void changed(SequenceDiagramModel model);
}
