package com.velmelix.ide.commands.internal;

/**
 * A view that shows files and must be refreshed after a command changed them.
 */
public interface IRefreshViewsListener {
	/**
	 * Called once per refreshViews, after a wizard finished with OK.
	 */
	void requireRefresh();
}
