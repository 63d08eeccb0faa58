/*
 * Builds the workbench window's menu bar from standard workbench actions and two command items.
 * makeActions runs first: it keeps the window and creates each action through make, which
 * registers it with the advisor. fillMenuBar then places those same action fields into File and
 * Edit menus and builds the Window and Help items from command ids. fillMenuBar depends on
 * makeActions having run, since it reads the action fields and command uses the stored window.
 */
package com.velmelix.ide.rcp;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * The menu bar: File, Edit, Window (id windowMenu) and Help (id helpMenu). The Preferences and
 * About items carry their command ids, which the window advisor hides on macOS.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	private IWorkbenchWindow window;
	/**
	 * Filled once by makeActions and read by fillMenuBar; they stay null before makeActions runs.
	 */
	private IAction save, saveAll, quit, undo, redo, cut, copy, paste, selectAll, find;

	public ApplicationActionBarAdvisor(final IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(final IWorkbenchWindow window) {
		// Stored before the make calls because make and command both create their items for this
		// window.
		this.window = window;
		save = make(ActionFactory.SAVE);
		saveAll = make(ActionFactory.SAVE_ALL);
		quit = make(ActionFactory.QUIT);
		undo = make(ActionFactory.UNDO);
		redo = make(ActionFactory.REDO);
		cut = make(ActionFactory.CUT);
		copy = make(ActionFactory.COPY);
		paste = make(ActionFactory.PASTE);
		selectAll = make(ActionFactory.SELECT_ALL);
		find = make(ActionFactory.FIND);
	}

	/**
	 * register hands the action to the advisor, which disposes it with the window and makes its
	 * key binding work; an unregistered action would get no shortcut.
	 */
	private IAction make(final ActionFactory factory) {
		final IAction action = factory.create(window);
		register(action);
		return action;
	}

	@Override
	protected void fillMenuBar(final IMenuManager menuBar) {
		final MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		// The additions marker at the top of File gives other contributions a place to insert
		// items above Save.
		file.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		file.add(new Separator());
		file.add(save);
		file.add(saveAll);
		file.add(new Separator());
		file.add(quit);
		final MenuManager edit = new MenuManager("&Edit", IWorkbenchActionConstants.M_EDIT);
		edit.add(undo);
		edit.add(redo);
		edit.add(new Separator());
		edit.add(cut);
		edit.add(copy);
		edit.add(paste);
		edit.add(new Separator());
		edit.add(selectAll);
		edit.add(find);
		// The ids windowMenu and helpMenu are the ones other code can use to find these menus, for
		// example to hide their items.
		final MenuManager windowMenu = new MenuManager("&Window", "windowMenu");
		windowMenu.add(command("org.eclipse.ui.window.preferences"));
		final MenuManager help = new MenuManager("&Help", "helpMenu");
		help.add(command("org.eclipse.ui.help.aboutAction"));
		menuBar.add(file);
		menuBar.add(edit);
		menuBar.add(windowMenu);
		menuBar.add(help);
	}

	/**
	 * The command id is also used as the item id, so finding an item by id means using the command
	 * id itself.
	 */
	private CommandContributionItem command(final String commandId) {
		return new CommandContributionItem(new CommandContributionItemParameter(window, commandId,
				commandId, CommandContributionItem.STYLE_PUSH));
	}
}
