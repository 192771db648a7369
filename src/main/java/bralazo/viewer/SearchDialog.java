/*
 * Search window whose state (the text, the history of searched strings, the target and the regex
 * flag) lives in this object, so it survives the shell being closed and is restored when open()
 * rebuilds the shell. The buttons, and F3 or Shift+F3 in any of its controls, add the text to the
 * history and call search. search passes the text, the regex flag and the direction to the
 * SearchListener method for the chosen target. search is public, but it does nothing while the
 * window is closed or the text is empty.
 */
package bralazo.viewer;

import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SearchDialog {
	private Shell parent;
	private Shell shell;
	
	/**
	 * Values of searchTarget; each value selects one SearchListener method in search.
	 */
	private static final int SEARCH_OBJECT=0, SEARCH_METHOD=1, SEARCH_RETURN=2;
	
	
	
	/**
	 * Search dialog panel<br>
	 * Panel consists of two groups, one specifies characters to search and the other specifies retrieval target.
	 */
	
	private SearchListener listener;
	/**
	 * Kept in sync with the combo by a modify listener, and used to refill the combo when the
	 * window is rebuilt.
	 */
	private String searchString;
	/**
	 * Searched strings, newest first and without duplicates; they fill the combo when the window
	 * is built.
	 */
	private LinkedList<String> searchList;
	
	/**
	 * Only valid while the shell exists; constructWindow creates a new one each time.
	 */
	private Combo searchCombo;
	private int searchTarget;
	private boolean useRegex;

	/**
	 * Only state is set up here; the shell is created lazily by open.
	 */
	public SearchDialog(Shell parent){
		this.parent= parent;
		searchString="";
		searchList= new LinkedList<String>();
		searchTarget= SEARCH_OBJECT;
		useRegex= false;
	}
	public void open(){
		// A disposed shell is replaced by one built from the saved fields; a live shell is simply
		// reopened.
		if(shell==null || shell.isDisposed()){
			shell=new Shell(parent,SWT.CLOSE | SWT.TITLE | SWT.ON_TOP);
			constructWindow();
		}
		shell.open();
	}
	public void setSearchListener(SearchListener listener){
		this.listener= listener;
	}
	/**
	 * Three stacked panels (text with regex option, target choice, and the two buttons); pack
	 * sizes the shell to fit them.
	 */
	private void constructWindow(){
		shell.setLayout(new FillLayout());
		shell.setText("Search");
		
		Composite searchDialogComposite= new Composite(shell, SWT.NONE);
		searchDialogComposite.setLayout(new GridLayout(1,false));
		
		Composite searchStringComposite= new Composite(searchDialogComposite,SWT.NONE);
		Composite searchForComposite= new Composite(searchDialogComposite,SWT.NONE);
		Composite searchButtonComposite= new Composite(searchDialogComposite,SWT.NONE);
		
		searchStringComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		searchForComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		searchButtonComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		constructSearchString(searchStringComposite);
		constructSearchFor(searchForComposite);
		constructSearchButton(searchButtonComposite);
		
		shell.pack();
	}
	private void constructSearchString(Composite searchStringComposite){
		searchStringComposite.setLayout(new GridLayout(2, false));
		
		Label searchStringLabel= new Label(searchStringComposite, SWT.NONE);
		searchStringLabel.setText("Search String");
		searchStringLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		// Empty label that fills the second column of the first row, so the combo and the checkbox
		// share the next row.
		Label dummy= new Label(searchStringComposite, SWT.NONE);
		dummy.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,true));
		
		searchCombo= new Combo(searchStringComposite, SWT.DROP_DOWN);
		// Text and history come from the fields, so a rebuilt window shows the previous state.
		searchCombo.setText(searchString);
		searchCombo.setItems(searchList.toArray(new String[0]));
		searchCombo.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		searchCombo.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				searchString= searchCombo.getText();
			}
		});
		// Each control gets its own ButtonShortcutKey, so F3 works wherever the focus is.
		searchCombo.addKeyListener(new ButtonShortcutKey());
		
		final Button buttonUseRegex= new Button(searchStringComposite, SWT.CHECK);
		buttonUseRegex.setText("Use Regex");
		buttonUseRegex.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,true));
		buttonUseRegex.setSelection(useRegex);
		buttonUseRegex.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// The checkbox state is copied into useRegex so that it survives a rebuild.
				useRegex= buttonUseRegex.getSelection();
			}
		});
		buttonUseRegex.addKeyListener(new ButtonShortcutKey());
	}
	private void constructSearchFor(Composite searchForComposite){
		searchForComposite.setLayout(new FillLayout());
		
		Group searchForGroup= new Group(searchForComposite, SWT.NONE);
		searchForGroup.setText("Search For");
		searchForGroup.setLayout(new GridLayout(1,false));

		Button searchObject= new Button(searchForGroup, SWT.RADIO);
		searchObject.setText("Objects");
		searchObject.setLayoutData(new GridData());
		searchObject.addSelectionListener(new SearchTargetSelectionListener(SEARCH_OBJECT));
		
		Button searchCall= new Button(searchForGroup, SWT.RADIO);
		searchCall.setText("Method Calls");
		searchCall.setLayoutData(new GridData());
		searchCall.addSelectionListener(new SearchTargetSelectionListener(SEARCH_METHOD));
		
		Button searchReturn= new Button(searchForGroup, SWT.RADIO);
		searchReturn.setText("Return Type/Exception");
		searchReturn.setLayoutData(new GridData());
		searchReturn.addSelectionListener(new SearchTargetSelectionListener(SEARCH_RETURN));

		// Restores the radio choice from searchTarget when the window is rebuilt.
		switch(searchTarget){
		case SEARCH_OBJECT: searchObject.setSelection(true); break;
		case SEARCH_METHOD: searchCall.setSelection(true); break;
		case SEARCH_RETURN: searchReturn.setSelection(true); break;
		}
		searchObject.addKeyListener(new ButtonShortcutKey());
		searchCall.addKeyListener(new ButtonShortcutKey());
		searchReturn.addKeyListener(new ButtonShortcutKey());
	}
	private void constructSearchButton(Composite searchButtonComposite){
		searchButtonComposite.setLayout(new GridLayout(2,true));
		
		Button buttonSearchForward= new Button(searchButtonComposite, SWT.PUSH);
		buttonSearchForward.setText("Search Forward (F3)");
		buttonSearchForward.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		buttonSearchForward.addSelectionListener(new SearchButtonSelectionListener(true));
		buttonSearchForward.addKeyListener(new ButtonShortcutKey());
		// As the default button, it is triggered when Enter is pressed in the dialog.
		shell.setDefaultButton(buttonSearchForward);


		Button buttonSearchBackward= new Button(searchButtonComposite, SWT.PUSH);
		buttonSearchBackward.setText("Search Backward (SHIFT+F3)");
		buttonSearchBackward.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		buttonSearchBackward.addSelectionListener(new SearchButtonSelectionListener(false));
		buttonSearchBackward.addKeyListener(new ButtonShortcutKey());
		
	}

	/**
	 * Only delegates, and unlike the buttons it adds nothing to the history; a listener must have
	 * been set before this runs.
	 */
	public void search(boolean forward){
		if(shell==null || shell.isDisposed())
			return;
		if(searchString.length()==0)
			return;
				
		switch(searchTarget){
		case SEARCH_OBJECT:
			listener.searchObject(searchString, useRegex, forward); break;
		case SEARCH_METHOD:
			listener.searchCall(searchString, useRegex, forward); break;
		case SEARCH_RETURN:
			listener.searchReturn(searchString, useRegex, forward); break;
		}
	}
	/**
	 * Radio-button listener that makes its fixed target current on each selection event.
	 */
	private class SearchTargetSelectionListener implements SelectionListener{
		private int target;
		public SearchTargetSelectionListener(int target){
			this.target= target;
		}
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		@Override
		public void widgetSelected(SelectionEvent e) {
			searchTarget= target;
		}
	}
	/**
	 * Shared by the buttons and F3: records the text in the history, then searches.
	 */
	private void searchFromButton(boolean forward){
		if(searchString.length()==0)
			return;
		
		// Removing before addFirst keeps searchList free of duplicates, with the most recent entry
		// first. The combo gets a string only once; removing its selected item would clear the
		// text being searched.
		searchList.remove(searchString);
		// Example: history [b, a] with text a becomes [a, b]; the combo already holds a, so it is
		// not added again.
		searchList.addFirst(searchString);
		if(searchCombo.indexOf(searchString)<0)
			searchCombo.add(searchString, 0);
		search(forward);
	}
	/**
	 * One per push button, each fixing the direction it searches in.
	 */
	private class SearchButtonSelectionListener implements SelectionListener{
		private boolean forward;
		public SearchButtonSelectionListener(boolean forward){
			this.forward= forward;
		}
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		@Override
		public void widgetSelected(SelectionEvent e) {
			searchFromButton(forward);
		}
		
	}
	private class ButtonShortcutKey implements KeyListener{
		@Override
		public void keyPressed(KeyEvent e) {
			if(e.keyCode==SWT.F3){
				// Any SHIFT bit in the modifier mask reverses the direction.
				boolean forward= (e.stateMask& SWT.SHIFT)==0;
				searchFromButton(forward);
			}	
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}
		
	}
}
