// Stand-in for the Synezo tool's control library: a button, a check box with SWT.CHECK.
package com.synezo.pcontrols.pbutton;

import com.synezo.pcontrols.PComposite;

import org.eclipse.swt.widgets.Button;

public class PButton extends Button {

	public PButton(PComposite parent, int style) {
		super(parent, style);
	}

	/**
	 * SWT's Button throws when subclassed outside SWT unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
	}
}
