package com.velmelix.ide;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IPatternMatchListener;

/**
 * What the IDE's classes need without a running workbench: a display (Xvfb), the console plug-in
 * with a console manager that only keeps the list of consoles (the Console view is not there), and
 * a way to wait while the display works.
 */
public final class Headless {
	/**
	 * Consoles can be added or removed from any thread while a test reads the list. A
	 * copy-on-write list lets tests iterate it without locking.
	 */
	public static final List<IConsole> consoles = new CopyOnWriteArrayList<>();
	private static boolean started;

	/**
	 * Only the first call builds the console manager and plug-in, under the class lock. Every
	 * later call, from any test, reuses them.
	 */
	public static synchronized Display start() {
		if (!started) {
			// The proxy answers only the calls the console code makes here. Any other method
			// returns null, which throws if that method returns a primitive.
			final IConsoleManager manager = (IConsoleManager) Proxy.newProxyInstance(Headless.class.getClassLoader(),
					new Class<?>[] { IConsoleManager.class }, (proxy, method, args) -> {
						switch (method.getName()) {
						case "addConsoles":
							consoles.addAll(Arrays.asList((IConsole[]) args[0]));
							return null;
						case "removeConsoles":
							consoles.removeAll(Arrays.asList((IConsole[]) args[0]));
							return null;
						case "getConsoles":
							return consoles.toArray(new IConsole[0]);
						case "createPatternMatchListeners":
							return new IPatternMatchListener[0];
						default:
							return null;
						}
					});
			// The plug-in instance is not stored: it is created only for the effect of
			// constructing it with this console manager.
			new ConsolePlugin() {
				@Override
				public IConsoleManager getConsoleManager() {
					return manager;
				}
			};
			started = true;
		}
		return Display.getDefault();
	}

	/** Runs the display's events until the condition holds; fails after ten seconds. */
	public static void waitFor(final BooleanSupplier condition, final String what) {
		final Display display = Display.getDefault();
		// The deadline uses nanoTime because it is monotonic, so wall-clock changes cannot shorten
		// or stretch the ten seconds.
		final long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting for " + what);
			// readAndDispatch returns false when no event was waiting, and the 20 ms sleep keeps
			// the loop from spinning. The condition is rechecked after every event.
			if (!display.readAndDispatch())
				try {
					Thread.sleep(20);
				} catch (final InterruptedException e) {
					throw new AssertionError(e);
				}
		}
	}

	/** Sets a private field, as the licence check does before a process is started. */
	public static void set(final Object target, final String field, final Object value) throws Exception {
		// getDeclaredField searches only the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		final Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private Headless() {
	}
}
