// Stand-in for the Synezo tool's control library: the composite that its controls go in.
package com.synezo.pcontrols;

import org.eclipse.swt.widgets.Composite;

public class PComposite extends Composite {

	public PComposite(Composite parent, int style) {
		super(parent, style);
	}
}
