/*
 * Collects a target directory, a file name and an extension for a new file on a single wizard
 * page, and reports whether together they form a path that can be created. The constructor fixes
 * the default directory, and createControl builds the three input rows. Every key-up or combo
 * selection routes through handleEvent into validatePage, which sets the page's error message and
 * completion flag. The wizard reads the result back through getSaveDir, getFilename and
 * getExtension, which read the widgets live, so they work only after createControl has run.
 */
package com.velmelix.ide.wizards;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.commands.internal.FileExtension;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class NewFilePageOne extends WizardPage implements Listener {

	private Text saveDirText;
	private Text filenameText;
	/**
	 * Directory shown first in the directory field and used as the browse dialog's starting
	 * folder; never null once the constructor finishes.
	 */
	private Path defaultSaveDir;
	private Combo fileTypeCombo;
	/**
	 * Extension preselected in the combo when it is built.
	 */
	private FileExtension defaultExt;
	
	public NewFilePageOne(Path saveDir) {
		super("New File Wizard");
		setTitle("New File");
		setDescription("Create a new file");
		// Keeps Finish disabled until validatePage first succeeds.
		setPageComplete(false);
		// With no directory given, falls back to the AMPL service console's working directory, so
		// in that case the workbench must be running.
		if (saveDir == null) {
			AMPLService service = 
					PlatformUI.getWorkbench().getService(AMPLService.class);
			saveDir = Paths.get(service.console().workingDir());
		}
		this.defaultSaveDir = saveDir;
		this.defaultExt = FileExtension.MODEL;
	}

	/**
	 * Construct the content of this page.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Five columns: the directory row uses a label, a text spanning three and the Browse
		// button, and the file name row uses a label plus a text spanning four.
		layout.numColumns = 5;
		layout.verticalSpacing = 15;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Rows are created in display order because the grid fills cells left to right.
		createDirectoryArea(container);
		createFilenameArea(container);
		createFileExtensionArea(container);
		setControl(container);
	}

	@Override
	public void setVisible(boolean visible) {
		// Focus goes to the file name, since the directory already holds a default.
		filenameText.setFocus();
		super.setVisible(visible);
	}

	private void createFileExtensionArea(Composite composite) {
		Label fileExtensionLabel = new Label(composite, SWT.NONE);
		fileExtensionLabel.setText("File Extension: ");
		
		// DROP_DOWN makes the combo editable, so the user can type an extension not in the list;
		// getExtension reads whatever text is there.
		fileTypeCombo = new Combo(composite, SWT.DROP_DOWN);
		for (FileExtension ext: FileExtension.values())
			fileTypeCombo.add(ext.extension());
		// Preselects the default; if its extension text is not among the items, indexOf yields -1
		// and nothing is selected.
		fileTypeCombo.select(fileTypeCombo.indexOf(defaultExt.extension()));
		
		// Both picking and typing an extension revalidate through handleEvent.
		fileTypeCombo.addListener(SWT.Selection, this);
		fileTypeCombo.addListener(SWT.KeyUp, this);
	}
	
	private void createFilenameArea(Composite composite) {
		Label filenameLabel = new Label(composite, SWT.NONE);
		filenameLabel.setText("File Name: ");
		filenameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		filenameText.setText("");
		filenameText.addListener(SWT.KeyUp, this);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
	    gd.horizontalSpan = 4;
		filenameText.setLayoutData(gd);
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
				dlg.setText("Create New File");
				dlg.setMessage("Select a directory:");
				dlg.setFilterPath(defaultSaveDir.toString());
				String dir = dlg.open();
				if (dir != null)
					saveDirText.setText(dir);
				setPageComplete(validatePage());
			}
		});
	}

	@Override
	public void handleEvent(Event event) {
		setPageComplete(validatePage());
		// Refreshes Next and Finish at once so they follow the new completion state.
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Checks run in a fixed order: the first three return false at once on an unparsable
	 * extension, name or combined path. After that, each later failing check overwrites errorMsg,
	 * so only the last failure's message is shown. For example, an empty name in a read-only
	 * directory reports only the write-permission message.
	 */
	public boolean validatePage() {
		boolean validation = true;
		String errorMsg = null;
		
		try {
			Paths.get(this.getExtension());
		} catch (InvalidPathException ipx) {
			setErrorMessage("File type is not valid.");
			return false;
		}
		// Joins the name with the normalised extension, e.g. "model" with combo text "txt" gives
		// "model.txt".
		String file = getFilename() + getExtension();
		try {
			Paths.get(file);
		} catch (InvalidPathException ipx) {
			setErrorMessage("File name is not valid.");
			return false;
		}
		try {
			// Files.exists is also true for a directory, so any existing entry with that name
			// blocks completion.
			Path newFilePath = Paths.get(getSaveDir().toString(), file);
			if (Files.exists(newFilePath))
				errorMsg = "File already exists.";
		} catch (InvalidPathException ipx) {
			setErrorMessage("Invalid Path.");
			return false;
		}
			
		if (filenameText.getText().isEmpty() || filenameText.getText() == null)
			errorMsg = "File name cannot be empty.";
		
		if (saveDirText.getText().isEmpty() || saveDirText.getText() == null)
			errorMsg = "Save Directory cannot be empty.";
		
		try {
			// Writability is tested on the directory itself, and isWritable is false for a
			// directory that does not exist, so a mistyped directory fails here.
			Path saveDir = Paths.get(saveDirText.getText());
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
		// Parsed fresh on each call and may throw InvalidPathException on unparsable text; rely on
		// it only after validatePage returns true.
		return Paths.get(saveDirText.getText());
	}
	
	
	public String getFilename() {
		return filenameText.getText();
	}
	
	
	public String getExtension() {
		String ext = fileTypeCombo.getText();
		// Adds a leading dot when missing, so "txt" and ".txt" both give ".txt"; empty text is
		// returned unchanged.
		if (!ext.isEmpty() && ext != null && ext.charAt(0) != '.')
			ext =  "." + ext;
		return ext;
	}
}
