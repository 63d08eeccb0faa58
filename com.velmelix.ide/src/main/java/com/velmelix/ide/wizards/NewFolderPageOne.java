/*
 * Collects a parent directory and a new folder name on a single wizard page and decides whether
 * the folder can be created there. The constructor fixes the default directory, and createControl
 * builds a directory row and a name row. Each key-up routes through handleEvent into validatePage,
 * which sets the page's error message and completion flag. The wizard reads the result through
 * getSaveDir and getFoldername, which read the widgets live, so they work only after createControl
 * has run.
 */
package com.velmelix.ide.wizards;

import com.velmelix.ide.AMPLService;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class NewFolderPageOne extends WizardPage implements Listener {

	private Text saveDirText;
	private Text newFolderText;
	private Path defaultSaveDir;
	
	public NewFolderPageOne(Path saveDir) {
		super("New Folder Wizard");
		setTitle("New Folder");
		setDescription("Create a new folder");
		// Finish stays disabled until validation first succeeds.
		setPageComplete(false);
		// A null directory falls back to the AMPL service console's working directory.
		if (saveDir == null) {
			AMPLService service = 
					PlatformUI.getWorkbench().getService(AMPLService.class);
			saveDir = Paths.get(service.console().workingDir());
		}
		this.defaultSaveDir = saveDir;
	}
	
	/**
	 * Construct the content of this page.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Directory row: a label, a text spanning three and the Browse button; name row: a label
		// plus a text spanning four.
		layout.numColumns = 5;
		layout.verticalSpacing = 15;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createDirectoryArea(container);
		createNewFolderNameArea(container);
		setControl(container);
	}
	
	
	private void createDirectoryArea(Composite composite) {
		Label directoryLabel = new Label(composite, SWT.NONE);
		directoryLabel.setText("Directory: ");
		saveDirText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		saveDirText.setText(defaultSaveDir.toString());
		saveDirText.addListener(SWT.KeyUp, this);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		gd.horizontalSpan = 3;
		saveDirText.setLayoutData(gd);
		
		Button browse = new Button(composite, SWT.PUSH);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				DirectoryDialog dlg = new DirectoryDialog(getShell());
				dlg.setText("Create New Folder");
				dlg.setMessage("Select a directory:");
				// open returns null on cancel; the field then keeps its text, but the page is
				// still revalidated.
				String dir = dlg.open();
				if (dir != null)
					saveDirText.setText(dir);
				setPageComplete(validatePage());
			}
		});
	}
	
	
	private void createNewFolderNameArea(Composite composite) {
		Label newFolderLabel = new Label(composite, SWT.NONE);
		newFolderLabel.setText("New Folder Name: ");
		newFolderText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		newFolderText.setText("");
		newFolderText.addListener(SWT.KeyUp, this);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
	    gd.horizontalSpan = 4;
		newFolderText.setLayoutData(gd);
	}
	
	
	@Override
	public void handleEvent(Event event) {
		setPageComplete(validatePage());
		// Refreshes the buttons right away so Next and Finish follow the new state.
		getWizard().getContainer().updateButtons();
	}
	
	
	/**
	 * The two parse checks return false at once; after that, each later failing check overwrites
	 * errorMsg, so only the last one's message is shown. For example, an existing folder name in a
	 * read-only directory reports the permission problem, not the duplicate.
	 */
	public boolean validatePage() {
		boolean validation = true;
		String errorMsg = null;
		
		try {
			// A name holding characters the default file system cannot parse fails here.
			Paths.get(newFolderText.getText());
		} catch (InvalidPathException ipx) {
			setErrorMessage("New folder name is not valid.");
			return false;
		}
		
		try {
			Path newFolderPath = 
					Paths.get(getSaveDir().toString(), 
							newFolderText.getText());
			// Files.exists is true for a file too, so a plain file with that name also blocks
			// creation.
			if (Files.exists(newFolderPath))
				errorMsg = "Folder already exists.";
		} catch (InvalidPathException ipx) {
			setErrorMessage("Invalid Path.");
			return false;
		}
			
		
		if (newFolderText.getText().isEmpty() 
				|| newFolderText.getText() == null)
			errorMsg = "Folder name cannot be empty.";
		
		if (saveDirText.getText().isEmpty() 
				|| saveDirText.getText() == null)
			errorMsg = "Save Directory cannot be empty.";
		
		try {
			Path saveDir = Paths.get(saveDirText.getText());
			// isWritable is false for a directory that does not exist, so a mistyped directory
			// ends here.
			if (!Files.isWritable(saveDir))
				errorMsg = "No permission to write in Save Directory";
		} catch (InvalidPathException ipx) {
			errorMsg = "Save Directory location is not valid.";
		}
			
		
		if (errorMsg != null)
			validation = false;
		
		setErrorMessage(errorMsg);
		
		return validation;
	}

	public Path getSaveDir() {
		// Parsed on each call and may throw InvalidPathException; rely on it only after
		// validatePage returns true.
		return Paths.get(saveDirText.getText());
	}
	
	public String getFoldername() {
		return newFolderText.getText();
	}


	@Override
	public void setVisible(boolean visible) {
		// Focus starts in the name field, since the directory already has a default.
		newFolderText.setFocus();
		super.setVisible(visible);
	}
}
