// Stand-in for the Synezo tool's control library: a label.
package com.synezo.pcontrols.plabel;

import com.synezo.pcontrols.PComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

public class PLabel extends Label {

	public PLabel(PComposite parent) {
		super(parent, SWT.NONE);
	}

	/**
	 * SWT's Label throws when subclassed outside SWT unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
	}
}
