/*
 * Sets up each workbench window: the action bar advisor, an initial size equal to the display's
 * client area, the cool bar, the status line and an editor-area drop target. Once the window is
 * open, it hides several action sets. On macOS it also routes the application menu's About and
 * Preferences items to the matching workbench commands and hides the duplicate entries in the
 * Window and Help menus. On the first startup of a configuration, it opens welcome.txt from the
 * AMPL plugin directory and records that the first startup is done.
 */
package com.velmelix.ide.rcp;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.Log;

import java.io.File;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.EditorAreaDropAdapter;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * This workbench window advisor creates the action bar advisor, and specifies
 * window geometry and appearance options.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		
		 // The client area sets the initial window size; for example, a 1920 by 1040 client area
		 // yields a 1920 by 1040 window.
		 Rectangle desktopSize = Display.getDefault().getClientArea();			            
		 DropTargetListener editorAreaDropListener = new EditorAreaDropAdapter(configurer.getWindow());
		
		configurer.setInitialSize(new Point(desktopSize.width, desktopSize.height));
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		// Registering the drop adapter lets the editor area accept files dropped onto it.
		configurer.configureEditorAreaDropListener(editorAreaDropListener);
	}
		
	/**
	 * Hide the Search, and other action sets both from Menu bar (localized Mac
	 * Menu) and OSX application menu, and shows the welcome page at the first
	 * startup.
	 */
	@Override
	public void postWindowOpen() {

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Hiding these action sets removes their menu and toolbar contributions from this page.
		page.hideActionSet("org.eclipse.search.searchActionSet"); 
		page.hideActionSet("org.eclipse.ui.edit.text.actionSet.navigation");
		page.hideActionSet("org.eclipse.ui.edit.text.actionSet.annotationNavigation");
		page.hideActionSet("org.eclipse.ui.externaltools.ExternalToolsSet");
		
		handleOSMenus(page);
		
		// showing the welcome page at first-time-startup
		Preferences preferences = ConfigurationScope.INSTANCE.getNode(Application.PLUGIN_ID);
		Preferences preferencesDefaults = DefaultScope.INSTANCE.getNode(Application.PLUGIN_ID);
		// The default-scope value, which FirstTimeStartupInitializer sets to true, is the
		// fallback. With no configuration value stored, the welcome logic runs; once false is
		// stored, the method returns here.
		boolean firstTimeStartup = preferencesDefaults.getBoolean(Application.FIRST_STARTUP, true);
		// falls back to the default value when the preference is not set
		if (!preferences.getBoolean(Application.FIRST_STARTUP, firstTimeStartup)) 
			return;
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		AMPLService amplService = PlatformUI.getWorkbench().getService(AMPLService.class);
		File welcomeFile = new File(amplService.pluginDir(), "welcome.txt");
		IFileStore fileStoreToWelcome = EFS.getLocalFileSystem().getStore(new Path(welcomeFile.getPath()));
		// If welcome.txt is missing, nothing opens, but the flag below is still cleared, so the
		// check happens only once per configuration.
		if (fileStoreToWelcome.fetchInfo().exists()) {
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			try {
				IDE.openEditorOnFileStore( window.getActivePage(), fileStoreToWelcome );
			} catch ( PartInitException e ) {
				Log.log(e);
			}
		}
		// Writing false and flushing stores the flag in the configuration area so later launches
		// skip the welcome page. A flush failure is only logged.
		preferences.putBoolean(Application.FIRST_STARTUP, false);
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			Log.log(e);
		}
		// end of: showing the welcome page at first-time-startup
	}

	/**
	 * On other platforms this does nothing. The command ids tie the application menu items to the
	 * workbench About and Preferences commands and to the entries hidden from the Window and Help
	 * menus.
	 */
	private void handleOSMenus(IWorkbenchPage page) {
		final String aboutMenuId = "org.eclipse.ui.help.aboutAction";
		final String preferencesMenuId = "org.eclipse.ui.window.preferences";
		Display display = page.getWorkbenchWindow().getShell().getDisplay();
		
		if (Util.isMac()) {
			Menu systemMenu = display.getSystemMenu();
			manageMacAppMenu(systemMenu);
			hideMacEclipseMenu("windowMenu", preferencesMenuId);
			hideMacEclipseMenu("helpMenu", aboutMenuId);
		}
	}

	/**
	 * Items are matched by their SWT id, not by position. Only About and Preferences gain a
	 * listener, and other system menu items are left untouched.
	 */
	public void manageMacAppMenu(Menu systemMenu) {
		final String aboutMenuId = "org.eclipse.ui.help.aboutAction";
		final String preferencesMenuId = "org.eclipse.ui.window.preferences";
		MenuItem[] systemMenuItems = systemMenu.getItems();
		for (final MenuItem systemMenuItem : systemMenuItems) {
			switch (systemMenuItem.getID()) {
			case SWT.ID_ABOUT:
				handleMacMenuEvent(systemMenuItem, aboutMenuId);
				break;
			case SWT.ID_PREFERENCES:
				handleMacMenuEvent(systemMenuItem, preferencesMenuId);
				break;
			default:
				break;
			}
		}
	}

	private void handleMacMenuEvent(final MenuItem systemMenuItem, final String commandId) {
		// The listener is added alongside any the item already has and runs the workbench command
		// on each selection.
		systemMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				executeEclipseCommand(event, commandId);
			}
		});
	}
	
	private void executeEclipseCommand(Event event, String commandId) {
		IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
		try {
			// The SWT event is passed as the trigger. If the command is undefined, disabled,
			// unhandled or fails, the stack trace is printed and nothing else happens.
			handlerService.executeCommand(commandId, event);
		} catch (ExecutionException | NotDefinedException |
				NotEnabledException | NotHandledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Top-level menus and their items are matched by id, ignoring case; items without an id never
	 * match, because equalsIgnoreCase returns false for null. The matched menu is cast to
	 * MenuManager, and its items are only hidden, not removed.
	 */
	public void hideMacEclipseMenu(final String mainMenuId, final String subMenuContributionItemId) {
		IActionBarConfigurer actionBarConfigurer = getWindowConfigurer().getActionBarConfigurer();
		IMenuManager menuManager = actionBarConfigurer.getMenuManager();
		IContributionItem[] menuManagerItems = menuManager.getItems();
		for (final IContributionItem contributionItem : menuManagerItems) {
			if (mainMenuId.equalsIgnoreCase(contributionItem.getId())) {
				MenuManager mainMenu = (MenuManager) contributionItem;
				IContributionItem[] menuItems = mainMenu.getItems();
				for (final IContributionItem subMenuContributionItem : menuItems) {
					if (subMenuContributionItemId.equalsIgnoreCase(subMenuContributionItem.getId())) {
						subMenuContributionItem.setVisible(false);
					}
				}
				// update rebuilds the menu so that the visibility change takes effect.
				mainMenu.update();
			}
		}
	}
}
