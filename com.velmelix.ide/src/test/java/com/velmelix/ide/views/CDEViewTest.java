/*
 * Builds an AMPLService with its private fields set by reflection and runs its private startAMPL.
 * It then gives a CDEView stubbed workbench parts and lets createPartControl stop partway. With
 * the shell holding the view's controls disposed, it sends a refresh of all views and a
 * working-directory change. The test passes if neither call, nor the events they queue, throws.
 */
package com.velmelix.ide.views;

import static org.junit.jupiter.api.Assertions.*;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.ErrorHandler;
import com.velmelix.ide.Headless;
import com.velmelix.ide.commands.internal.CommandsWithRefresh;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The view after it is closed, with the stand-in process started behind the licence check. */
class CDEViewTest {
	@TempDir
	Path dir;

	/** An interface whose methods give null, or a stub of the same kind for an interface type. */
	static Object stub(final Class<?> type) {
		// Interface-typed results get a fresh stub, every other result is null, so a called method
		// with a primitive return type would fail on unboxing.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType().isInterface() ? stub(method.getReturnType()) : null);
	}

	@Test
	void aClosedViewIgnoresRefreshesAndWorkingDirChanges() throws Exception {
		final Display display = Headless.start();
		final IEclipsePreferences prefs = new EclipsePreferences();
		// Preferences kept in memory: the working folder is the temporary folder and the
		// environment path is empty.
		prefs.put(AMPLService.WORKING_DIR_KEY, dir.toString());
		prefs.put(AMPLService.ENVIRONMENT_PATH_KEY, "");
		final AMPLService service = new AMPLService(dir.toString());
		// The executable path is resolved from the current folder into ../stubs/ampl and
		// normalised.
		Headless.set(service, "amplPath", Paths.get("../stubs/ampl/ampl").toAbsolutePath().normalize().toString());
		Headless.set(service, "prefs", prefs);
		final Method startAMPL = AMPLService.class.getDeclaredMethod("startAMPL", ErrorHandler.class);
		startAMPL.setAccessible(true);
		startAMPL.invoke(service, new ErrorHandler());

		final CDEView view = new CDEView();
		// Site, part and service are set straight into the view's fields, since no workbench
		// creates it here.
		Headless.set(view, "site", stub(IWorkbenchPartSite.class));
		Headless.set(view, "viewPart", stub(IViewPart.class));
		Headless.set(view, "service", service);
		final Shell shell = new Shell(display);
		// outside OSGi the icons are not found, after the tree and the listeners are set up
		assertThrows(NullPointerException.class, () -> view.createPartControl(shell));
		// Disposing the shell also disposes whatever controls the view built, so the view counts
		// as closed from here on.
		shell.dispose();

		// An anonymous subclass is the way to call refreshViews; execute(null) only triggers it.
		new CommandsWithRefresh() {
			@Override
			public Object execute(final ExecutionEvent event) {
				refreshViews();
				return null;
			}
		}.execute(null);
		Files.createDirectory(dir.resolve("sub"));
		// The folder is created first so that setWorkingDir("sub") succeeds.
		assertTrue(service.console().setWorkingDir("sub"));
		// Dispatches events until none are left, so any queued updates reach the closed view
		// before the service stops.
		while (display.readAndDispatch())
			;
		service.stop();
	}
}
