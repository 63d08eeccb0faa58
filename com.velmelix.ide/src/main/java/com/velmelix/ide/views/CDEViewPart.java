package com.velmelix.ide.views;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ViewPart;

/**
 * Hosts the injected CDEView as view com.velmelix.ide.CurrDirExplorer, giving it the part's site
 * and this view part (an e4view gives neither).
 */
public class CDEViewPart extends ViewPart {
	private IEclipseContext context;
	private CDEView view;

	@Override
	public void createPartControl(final Composite parent) {
		// The child context inherits the site's services, and values set here reach only objects
		// made from it. It is disposed with this part.
		context = getSite().getService(IEclipseContext.class).createChild();
		context.set(IViewPart.class, this);
		context.set(Composite.class, parent);
		// IViewPart and Composite must be set before make, which resolves CDEView's injected
		// members from this context.
		view = ContextInjectionFactory.make(CDEView.class, context);
	}

	public CDEView view() {
		return view;
	}

	@Override
	public void setFocus() {
		ContextInjectionFactory.invoke(view, Focus.class, context, null);
	}

	@Override
	public void dispose() {
		// context is null when createPartControl never ran.
		if (context != null)
			context.dispose();
		super.dispose();
	}
}
