// Stand-in for the Synezo prototyping tool: the empty perspective of its window.
package com.synezo.evc;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
	}
}
