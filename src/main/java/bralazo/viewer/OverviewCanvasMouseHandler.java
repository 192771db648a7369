/*
 * Lets the user drag on an overview canvas to move the main view. A press or drag adds the
 * overview sliders' offsets to the pointer position and has the drawer convert it to diagram
 * coordinates. The result is set on the main sliders, and the updater is asked to redraw. While
 * dragging near an edge, it also shifts the overview sliders so that the overview scrolls.
 */
package bralazo.viewer;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Slider;

public class OverviewCanvasMouseHandler implements MouseListener,MouseMoveListener{
	private Slider hSlider;
	private Slider vSlider;
	private Slider hOverviewSlider;
	private Slider vOverviewSlider;
	private Composite overview;
	private SequenceDiagramDrawer drawer;
	private ViewUpdater updater;
	
	/**
	 * True between mouseDown and mouseUp; only then does movement move the frame.
	 */
	private boolean pressed=false;
	
	/**
	 * Edge margins in pixels: 16 at left and top, 32 at right and bottom.
	 */
	private static final int AUTO_SCROLL_TOPLEFT=16;
	private static final int AUTO_SCROLL_BOTTOMRIGHT=32;
	
	public OverviewCanvasMouseHandler(Slider hSlider, Slider vSlider, Composite overview,Slider hOverviewSlider,Slider vOverviewSlider, SequenceDiagramDrawer drawer, ViewUpdater updater){
		this.hSlider= hSlider;
		this.vSlider= vSlider;
		this.hOverviewSlider= hOverviewSlider;
		this.vOverviewSlider= vOverviewSlider;
		this.overview= overview;
		this.drawer= drawer;
		this.updater= updater;
	}
	
	public void mouseDoubleClick(MouseEvent e) {}
	public void mouseDown(MouseEvent e) {
		pressed=true;
		moveFrame(e.x, e.y);
	}
	public void mouseUp(MouseEvent e) {
		pressed=false;
	}
	public void mouseMove(MouseEvent e) {
		if(pressed){
			// The frame moves using the old overview offsets; any scroll made by autoScroll takes
			// effect on the next event.
			moveFrame(e.x, e.y);
			autoScroll(e.x, e.y);
		}
	}
	private void moveFrame(int x,int y){
		int left= hOverviewSlider.getSelection();
		int top=vOverviewSlider.getSelection();
		
		// Event coordinates are relative to the visible part of the overview, so its scroll offset
		// is added before mapping.
		Point p= drawer.getPositionFromOverview(left+x, top+y);
		
		hSlider.setSelection(p.x);
		vSlider.setSelection(p.y);
		
		updater.fireRedraw();
	}
	private void autoScroll(int x,int y){
		int left= hOverviewSlider.getSelection();
		int top=vOverviewSlider.getSelection();
		
		int horizontal=0;
		int vertical=0;
		
		// The shift equals the distance into the margin. Example: with client width 400, x=390
		// lies past 400-32=368, so horizontal is 22; x=5 gives 5-16=-11.
		if(x<AUTO_SCROLL_TOPLEFT)
			horizontal=x-AUTO_SCROLL_TOPLEFT;
		else if(x>overview.getClientArea().width-AUTO_SCROLL_BOTTOMRIGHT)
			horizontal=x-(overview.getClientArea().width-AUTO_SCROLL_BOTTOMRIGHT);
		if(horizontal!=0){
			int newPos= horizontal+left;
			hOverviewSlider.setSelection(newPos);
		}

		if(y<AUTO_SCROLL_TOPLEFT)
			vertical=y-AUTO_SCROLL_TOPLEFT;
		else if(y>overview.getClientArea().height-AUTO_SCROLL_BOTTOMRIGHT)
			vertical=y-(overview.getClientArea().height-AUTO_SCROLL_BOTTOMRIGHT);
		if(vertical!=0){
			int newPos= vertical+top;
			vOverviewSlider.setSelection(newPos);
		}
	}

}
