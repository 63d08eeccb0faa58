/*
 * Configures the workbench: turns on saving and restoring of window state, opens the AMPL console
 * during initialization, gives each window its own window advisor and names the starting
 * perspective. After startup it prunes the preference dialog, dropping several pages and reducing
 * the General group to just the text editor page, moved to the top level.
 */
package com.velmelix.ide.rcp;

import com.velmelix.ide.AMPLService;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies the
 * perspective id for the initial window. Also removes unused preference pages.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	/**
	 * Perspective which is used as the default for the application.
	 */
	private static final String PERSPECTIVE_ID = "com.velmelix.ide.Perspective";

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#postStartup()
	 */
	@Override
	public void postStartup() {
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		
		pm.remove("org.eclipse.help.ui.browsersPreferencePage");
		pm.remove("org.eclipse.ant.ui.AntPreferencePage");
		pm.remove("org.eclipse.pde.ui.MainPreferencePage");
		pm.remove("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage");
		addTextEditorPreference(pm);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.WorkbenchAdvisor#createWorkbenchWindowAdvisor(
	 * org.eclipse.ui.application.IWorkbenchWindowConfigurer)
	 */
	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	public void initialize(IWorkbenchConfigurer configurer) {
		configurer.setSaveAndRestore(true);
		// The console is opened while the workbench initializes, before any window is created.
		AMPLService amplService = PlatformUI.getWorkbench().getService(AMPLService.class);
		amplService.openAMPLConsole();
	}
	
	/**
	 * Each child of the General node other than Editors is detached. Within every child, a Text
	 * Editors grandchild is stripped of its own sub-pages and re-added at root, and every other
	 * grandchild is removed. Finally the whole General node is removed, so only Text Editors
	 * survives from that tree.
	 */
	public void addTextEditorPreference(PreferenceManager pm) {
		IPreferenceNode rootPrefNode = pm.find("org.eclipse.ui.preferencePages.Workbench");
		IPreferenceNode[] subRootPrefNodes = rootPrefNode.getSubNodes();
		for (IPreferenceNode subRootPrefNode: subRootPrefNodes) {
			if(! "org.eclipse.ui.preferencePages.Editors".equalsIgnoreCase(subRootPrefNode.getId())) {
				rootPrefNode.remove(subRootPrefNode);
			}
			IPreferenceNode[] subRootSubPrefNodes = subRootPrefNode.getSubNodes();
			for (IPreferenceNode subRootSubPrefNode: subRootSubPrefNodes) {
				if("org.eclipse.ui.preferencePages.GeneralTextEditor".equalsIgnoreCase(subRootSubPrefNode.getId())) {
					IPreferenceNode[] generalSubNodes = subRootSubPrefNode.getSubNodes();
					for(IPreferenceNode generalPrefs : generalSubNodes) {
						subRootSubPrefNode.remove(generalPrefs);
					}
					// Adding the node to root keeps it in the dialog after rootPrefNode and its
					// descendants are removed below.
					pm.addToRoot(subRootSubPrefNode);
				} else {
					subRootPrefNode.remove(subRootSubPrefNode);
				}
			}
		}
		pm.remove(rootPrefNode);
	}
}
