/*
 * Turns mouse input on the diagram into selection and scrolling. A press selects the element under
 * the pointer and starts a drag; moves with the first button held scroll both sliders by the
 * distance from the press point, and the wheel scrolls vertically. Each scroll asks the updater to
 * redraw. selectAndShowObject and selectAndShowSequence centre a target by moving the sliders,
 * then select it through the drawer.
 */
package bralazo.viewer;

import bralazo.viewer.elements.Sequence;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Slider;

/**
 * This move the content of sequence diagram
 */
public class SequenceDiagramTab implements MouseListener, MouseMoveListener, MouseWheelListener {
    private Composite diagram;
    private Composite objectComposite;
    private Composite overviewComposite;
    private SequenceDiagramModel model;
    private SequenceDiagramDrawer drawer;
    private Slider hDiagramSlider;
    private Slider vDiagramSlider;
    private ViewUpdater updater;
    private int dragX;
    private int dragY;
    private int baseHorizontalPos;
    private int baseVerticalPos;

    public SequenceDiagramTab(SequenceDiagramModel model, Composite diagram, Composite objectComposite, Composite overviewComposite, SequenceDiagramDrawer drawer, Slider hDiagramSlider, Slider vDiagramSlider, ViewUpdater updater) {
        /* Construct diagram with specified parameters */
        this.diagram = diagram;
        this.model = model;
        this.objectComposite = objectComposite;
        this.overviewComposite = overviewComposite;
        this.drawer = drawer;
        this.hDiagramSlider = hDiagramSlider;
        this.vDiagramSlider = vDiagramSlider;
        this.updater = updater;

        this.diagram.addMouseListener(this);
        this.diagram.addMouseMoveListener(this);
        this.diagram.addMouseWheelListener(this);

        this.objectComposite.addMouseListener(new FocusSetter());
        this.overviewComposite.addMouseListener(new FocusSetter());
    }

    public void mouseUp(MouseEvent e) {
    }

    public void mouseDoubleClick(MouseEvent e) {
        drawer.processDoubleClick(e.x, e.y, e.button);
    }

    public void mouseDown(MouseEvent e) {
        diagram.setFocus();
        drawer.selectElement(e.x, e.y, e.button);

        // Each move is measured from this anchor and from the slider positions at press, so every
        // move sets an absolute position.
        dragX = e.x;
        dragY = e.y;
        baseHorizontalPos = hDiagramSlider.getSelection();
        baseVerticalPos = vDiagramSlider.getSelection();
        // Capture keeps mouse events coming to the diagram even if the pointer leaves it during a
        // drag.
        diagram.setCapture(true);
    }

    /* TODO: is it ok when focus is out ? */
    public void mouseMove(MouseEvent e) {
        if ((e.stateMask & SWT.BUTTON1) != 0) {
            // Moving right gives a negative delta, so the content follows the pointer: a press at
            // x=100, a move to 130 and a slider at 200 give 170.
            int incX = dragX - e.x;
            int incY = dragY - e.y;

            hDiagramSlider.setSelection(baseHorizontalPos + incX);
            vDiagramSlider.setSelection(baseVerticalPos + incY);
            updater.fireRedraw();
        }
    }

    public void mouseScrolled(MouseEvent e) {
        int scroll = e.count;
        // Each notch moves by one increment, and a positive count lowers the selection; a count of
        // 3 with an increment of 10 moves up by 30.
        vDiagramSlider.setSelection(vDiagramSlider.getSelection() - scroll * vDiagramSlider.getIncrement());
        updater.fireRedraw();
    }

    /**
     * Get SequenceDiagramModel
     * 
     * @return SequenceDiagramModel
     */
    public SequenceDiagramModel getModel() {
        return model;
    }

    /**
     * Show the position of a object
     * 
     * @param objIndex
     *            index of the object whose position is shown
     */
    private void showObject(int objIndex) {
        // Centres the object: a position of 800 in a 600-wide diagram gives 500, and negative
        // results become 0.
        int x = drawer.getObjectPosition(objIndex);

        x -= diagram.getSize().x / 2;

        // clamp to zero
        if (x < 0)
            x = 0;

        hDiagramSlider.setSelection(x);
    }

    public void selectAndShowObject(int objIndex) {
        showObject(objIndex);
        drawer.selectObjectByIndex(objIndex);
    }

    /**
     * Show and select a sequence
     * 
     * @param seqIndex
     *            Index of a sequence object
     */
    public void selectAndShowSequence(int seqIndex) {
        Sequence seq = model.getSequence(seqIndex);
        // Scrolls horizontally to the object whose index is the sequence's end index.
        showObject(seq.getEndIndex());

        // The sequence is centred vertically in the same way as objects are centred horizontally.
        int y = drawer.getSequenceY(seqIndex);

        y -= diagram.getSize().y / 2;

        // clamp to zero
        if (y < 0)
            y = 0;
        vDiagramSlider.setSelection(y);

        // Selecting a return selects its paired call.
        if (seq.getType() == Sequence.RETURN || seq.getType() == Sequence.RETURN_EXCEPTION) {
            seqIndex = seq.getPairSequence().getIndex();
        }
        drawer.selectSequenceByIndex(seqIndex);
    }

    public void setFocus() {
        diagram.setFocus();
    }

    /**
     * Pressing the object or overview panels gives keyboard focus to the diagram.
     */
    private class FocusSetter extends MouseAdapter {
        public void mouseDown(MouseEvent e) {
            setFocus();
        }
    }
}
