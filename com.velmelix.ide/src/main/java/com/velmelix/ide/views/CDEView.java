/*
 * Shows the console's current working directory as a tree, with an editable path field above it,
 * and keeps both in step with the console. Return in the path field, double-clicking a folder,
 * Backspace in the tree and the up-directory command all ask the console to change directory. The
 * console's working-dir listener then calls setRoot to rebuild the tree. Double-clicked files open
 * in an editor after IDEUtil picks the editor for .dat files. Refresh requests run refresh; the
 * refresh listener, working-dir listener and both command handlers are removed when the tree is
 * disposed.
 */
package com.velmelix.ide.views;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.IWorkingDirListener;
import com.velmelix.ide.commands.internal.CommandsWithRefresh;
import com.velmelix.ide.commands.internal.IRefreshViewsListener;
import com.velmelix.ide.console.AMPLConsole;
import com.velmelix.ide.views.internal.CDEContentProvider;
import com.velmelix.ide.views.internal.CDELabelProvider;
import com.velmelix.ide.views.internal.CDEModel.CDEResource;
import com.velmelix.ide.views.internal.CDEModel.FolderFileSorter;
import com.velmelix.ide.views.internal.CDEModel.IDEUtil;
import com.velmelix.ide.views.internal.RootChangeAction;
import com.sun.jna.Platform;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;

import javax.inject.Inject;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.FrameworkUtil;

@SuppressWarnings("restriction") 
public class CDEView {
	public static final String ID = "com.velmelix.ide.CurrDirExplorer";
	protected TreeViewer treeViewer;
	protected Text text;
	/**
	 * Current tree input, replaced only by setRoot; the path field, goUpOneDirectory and
	 * getSelectedDir read it.
	 */
	protected CDEResource root;

	private Action changeRoot;

	protected ViewerSorter folderFileSorter;

	@Inject private IWorkbenchPartSite site;
    
    @Inject
    private IViewPart viewPart;
    
    @Inject private AMPLService service;
	
	/**
	 * Held in a field so the tree's dispose listener can remove the same instance that the
	 * constructor registered.
	 */
	private IRefreshViewsListener refreshListener;

	public CDEView() {
		// Registered in the constructor, before any widget exists, so a refresh request arriving
		// before createPartControl would reach a null treeViewer. It is removed when the view's tree
		// is disposed.
		CommandsWithRefresh.addRefreshViewListener(refreshListener = new IRefreshViewsListener() {
			@Override
			public void requireRefresh() {
				refresh();
			}
		});
	}
	
	/**
	 * Order matters: the text field and tree must exist before addListeners, initSorters, the
	 * menus and the handlers touch them, and setRoot runs last because it writes to both.
	 */
	@Inject
	public void createPartControl(Composite parent) {
		
		
		service.openAMPLConsole();
		
		// The listener may be called off the UI thread, so the root is swapped through asyncExec
		// on the display thread. It is removed when the view's tree is disposed; a change already
		// queued then does nothing.
		final AMPLConsole console = service.console();
		final IWorkingDirListener workingDirListener = new IWorkingDirListener() {
			@Override
			public void workingDirChanged(final String dir) {
				Display.getDefault().asyncExec(new Runnable() {
		            public void run() {
		                if (!treeViewer.getControl().isDisposed())
		                    setRoot(dir);
		            }
		        });
			}
		};
		console.addWorkingDirListener(workingDirListener);
		
		Composite cdeview = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		cdeview.setLayout(layout);
		
		text = new Text(cdeview, SWT.BORDER | SWT.SINGLE);
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		text.setLayoutData(layoutData);
       
		treeViewer = new TreeViewer(cdeview);
		treeViewer.getControl().addDisposeListener(e -> {
			CommandsWithRefresh.removeRefreshViewListener(refreshListener);
			console.removeWorkingDirListener(workingDirListener);
		});
		
		treeViewer.setContentProvider(new CDEContentProvider());
		treeViewer.setLabelProvider(new CDELabelProvider());
		// Hash lookup makes the viewer find items by the elements' equals and hashCode, so
		// CDEResource instances for the same path must compare equal for selection and expansion
		// to carry over after refresh.
		treeViewer.setUseHashlookup(true);

		// create the layout data for the treeviewer
		layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;		
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		
		treeViewer.getControl().setLayoutData(layoutData);

		site.setSelectionProvider(treeViewer); 

		addListeners();
		
    initSorters();
	    
	  createActions();

	  createContextMenu();
	  createToolbar();
	  
	  createHandlers();
	  
	  // The first root comes from the console's working directory at the time the part is built;
	  // later roots arrive only through the working-dir listener.
	  setRoot(service.console().workingDir());

	}
	
	/**
	 * If CDEResource rejects the path, root, the tree input and the text field all keep their
	 * previous values and only an error dialog is shown.
	 */
	private void setRoot(String dir) {
		try {
			root = new CDEResource(dir);
			treeViewer.setInput(root);
			text.setText(root.getPath());
		} catch (InvalidPathException e) {
			MessageDialog.openError(site.getShell(), "Error!",
					"Invalid Directory: '" + dir + "'");
		}
	}

	private void createActions() {
	    // The action is given this view; on Windows createToolbar puts it on the view's toolbar.
	    changeRoot = new RootChangeAction(this); 
	}
	
	private void createToolbar() {
	    IToolBarManager mgr = viewPart.getViewSite().getActionBars().getToolBarManager();
	    
	    // Platform here is JNA's, so on other systems the root-change action is created but never
	    // added to the toolbar.
	    if (Platform.isWindows()) {
	        mgr.add(changeRoot);
	    }
	}
	
	private void createHandlers() {
		IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
		IHandler refreshHandler = new AbstractHandler() {
			@Override
			public Object execute(ExecutionEvent event) throws ExecutionException {
				refresh();
				return null;
			}
		};
		// Handlers are activated on the workbench-wide handler service, not one scoped to this
		// view's site, and deactivated when the view's tree is disposed.
		final IHandlerActivation refreshActivation = handlerService.activateHandler("com.velmelix.ide.cde.refresh", refreshHandler);
		IHandler upDirHandler = new AbstractHandler() {
			@Override
			public Object execute(ExecutionEvent event) throws ExecutionException {
				goUpOneDirectory();
				return null;
			}
		};
		// Both handlers are activated by command id, so the command definitions and key bindings
		// must use these exact strings.
		final IHandlerActivation upDirActivation = handlerService.activateHandler("com.velmelix.ide.cde.updir", upDirHandler);
		treeViewer.getControl().addDisposeListener(e -> {
			handlerService.deactivateHandler(refreshActivation);
			handlerService.deactivateHandler(upDirActivation);
		});
	}

	private void initSorters() {
	    folderFileSorter = new FolderFileSorter();
        // FolderFileSorter decides the order of siblings in the tree.
        treeViewer.setSorter(folderFileSorter);
	}

	private void createContextMenu() {
	    MenuManager menuMgr = new MenuManager();
        Menu menu = menuMgr.createContextMenu(treeViewer.getTree());
        treeViewer.getTree().setMenu(menu);
        
        // The menu manager starts empty; registering it with the site lets menu contributions
        // declared for this view fill it.
        site.registerContextMenu(menuMgr, treeViewer);
	}

	/**
	 * Does not touch root directly: the console changes directory and the working-dir listener
	 * rebuilds the tree. Nothing happens when the root has no parent.
	 */
	protected void goUpOneDirectory() {
		if (root.hasParentDir()) {
			service.console().setWorkingDir(root.rootParentDir());
		}
	}

	private void addListeners() {
        treeViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                if (event.getSelection() instanceof IStructuredSelection) {
                    IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                    Object selectedObject = selection.getFirstElement();
                    if (selectedObject instanceof CDEResource) {
                        
                    	openElement((CDEResource) selectedObject);
                    }
                }
            }
        });
        
        treeViewer.getTree().addKeyListener(new KeyAdapter() {
						public void keyReleased(KeyEvent e) {
							// Runs on key release, so holding Backspace moves up one level per
							// release, not per repeat.
							if (e.keyCode == SWT.BS) {
								goUpOneDirectory();
							}
						}});
	    
        text.addFocusListener(new FocusAdapter() {
        	@Override
		    public void focusLost(FocusEvent e) {
		    	// Leaving the field throws away any unsubmitted edit and shows the current root
		    	// again.
		    	text.setText(root.getPath());
		    }
        });

        text.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// On Return the typed path goes to the console; if setWorkingDir returns false the
				// text reverts to the root and is selected for retyping, otherwise the tree
				// updates through the working-dir listener.
				if (event.detail == SWT.TRAVERSE_RETURN) {
					String dir = text.getText();
					if (!service.console().setWorkingDir(dir)) {
						text.setText(root.getPath());
						text.selectAll();
					}
				}
			}
        });
	}
	
	
	/**
	 * Directories become the new working directory. For files, the path is checked again on disk,
	 * the .dat editor choice is made, and then the file opens on the active workbench page.
	 */
	protected void openElement(CDEResource element) {
		if (element.isDirectory()) {
			service.console().setWorkingDir(element.getPath());
			return;
		}
		
		IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(element.getPath()));
		// A file deleted since the tree was filled, or a path that is now a directory, is ignored
		// silently.
		if (fileStore.fetchInfo().isDirectory() || !fileStore.fetchInfo().exists()) {
			return;
		}
		
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		
		// Must run before openEditorOnFileStore so the editor chosen for a .dat file follows its
		// current size.
		IDEUtil.checkDefaultEditor(fileStore);
		
		try {
			IDE.openEditorOnFileStore(page, fileStore);
		} catch (PartInitException e) {
			MessageDialog.openError(site.getShell(), "Error!",
					"Cannot open '" + element.getPath() + "': " + e.getMessage());
		}
	}
	
	/**
	 * Resolves "icons/" plus the given path against the bundle root; for example "up.gif" becomes
	 * the bundle's icons/up.gif. A malformed URL yields the missing-image descriptor.
	 */
	public ImageDescriptor getImageDescriptor(String relativePath) {
		String iconPath = "icons/";
		try {
			URL installURL = FrameworkUtil.getBundle(CDEView.class).getEntry("/");
			URL url = new URL(installURL, iconPath + relativePath);
			return ImageDescriptor.createFromURL(url);
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}
	
	/**
	 * Redraw is off during the rebuild; expanded elements and paths are saved first and reapplied
	 * afterwards, so folders that were open stay open when their elements still match.
	 */
	protected void refresh() {
		treeViewer.getControl().setRedraw(false);
		Object[] expandedElements = treeViewer.getExpandedElements();
		TreePath[] treePaths = treeViewer.getExpandedTreePaths();
		treeViewer.refresh();
		treeViewer.setExpandedElements(expandedElements);
		treeViewer.setExpandedTreePaths(treePaths);
		treeViewer.getControl().setRedraw(true);
	}
	
    @Focus
    public void setFocus() {
        // Focus can be requested before createPartControl has built the tree.
        if (treeViewer != null) {
            treeViewer.getTree().setFocus();
        }
    }
    
	/**
	 * Gives the directory for the first selected item: a folder's own file, or a file's parent,
	 * falling back to the root's file when the parent is null. Returns null when nothing suitable
	 * is selected.
	 */
	public java.nio.file.Path getSelectedDir() {
		java.nio.file.Path file = null;
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		Object selectedObject = selection.getFirstElement();
		if (selectedObject instanceof CDEResource) {
			CDEResource element = (CDEResource) selectedObject;
			if (element.isDirectory()) {
				file = element.getFile();
			} else {
				file = element.getParentDir();
				if (null==file) {
					file = root.getFile();
				}
			}
		}
		return file;
	}
}
